package kd.fi.fcc.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 依赖关系图的深度优先遍历
 */
public class HasCycleUtils {

    /**
     * Marks id visited, visits each unvisited prerequisite of id first, then appends id, so every
     * prerequisite stands in sorted before what needs it.
     *
     * @param id      节点ID
     * @param visited 已访问节点
     * @param graph   k-节点ID v-前置节点ID集合
     * @param sorted  排序结果
     */
    public static void dfs(Long id, Set<Long> visited, Map<Long, List<Long>> graph, List<Long> sorted) {
        visited.add(id);
        List<Long> preIds = graph.get(id);
        if (preIds != null) {
            for (Long preId : preIds) {
                if (!visited.contains(preId)) {
                    dfs(preId, visited, graph, sorted);
                }
            }
        }
        sorted.add(id);
    }
}
