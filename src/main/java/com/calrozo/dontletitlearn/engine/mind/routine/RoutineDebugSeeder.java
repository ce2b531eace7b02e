/*
 * Seeds a routine memory with a repeated straight route for debugging, then sets its direction
 * along that route.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import java.util.ArrayList;
import java.util.List;

public final class RoutineDebugSeeder {
	private RoutineDebugSeeder() {}

	public static List<RouteCell> straight(PlayerRoutineMemory memory, RouteCell current, int dx, int dz, int cells, int uses, long now) {
		if (cells < 3 || cells > RoutineConfig.MAX_CELLS || uses < 1 || uses > 100 || Math.abs(dx) + Math.abs(dz) != 1) throw new IllegalArgumentException("Seeder requires 3..128 cells, 1..100 uses, cardinal direction");
		// The line starts one cell behind current, so its second cell is current: cells 3 and dx 1
		// from (5,5) give (4,5), (5,5), (6,5).
		List<RouteCell> line = new ArrayList<>(); for (int i = 0; i < cells; i++) line.add(new RouteCell(current.x() + (i - 1) * dx, current.z() + (i - 1) * dz));
		// Each pass walks the line forward and back again
		for (int pass = 0; pass < uses; pass++) { memory.baseline(line.get(0)); for (int i = 1; i < cells; i++) memory.visit(line.get(i), now); for (int i = cells - 2; i >= 0; i--) memory.visit(line.get(i), now); }
		// Any single pass stores the edge from the first cell to the second, so establishDirection
		// cannot throw here.
		memory.establishDirection(line.get(0), line.get(1), now); return List.copyOf(line);
	}
}
