/*
 * Stand-in for the host platform's MulBasedataDynamicObjectCollection: a multi-reference field,
 * each row holding a referenced id as fbasedataid_id.
 */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
