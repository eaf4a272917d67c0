package com.brilafen.racetrack;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;

/** Looks at the loaded track (CurrentTrack.list) for the race tests. */
class Tracks {
	private static final int N = 44, V = 21, MAX_SPEED = 10;

	/** The first cell holding value, scanning rows from the top, with the cell beside it on the track: {x, y, nx, ny}. */
	static int[] find(int value) {
		int[][] list = CurrentTrack.list;
		for (int y = 1; y < N - 1; y++)
			for (int x = 1; x < N - 1; x++)
				if (list[x][y] == value)
					for (int dx = -1; dx <= 1; dx += 2)
						if (list[x + dx][y] > 1)
							return new int[] { x, y, x + dx, y };
		throw new AssertionError("no cell " + value);
	}

	/** The first track cell met scanning rows from the top. */
	static int[] topmost() {
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
				if (CurrentTrack.list[x][y] > 1)
					return new int[] { x, y };
		throw new AssertionError("no track");
	}

	/**
	 * The cells of a fastest race from the start cell (x, y) by the game's rules: first onto the
	 * finish line beside the lane, then each landing on the track within one cell of position plus
	 * speed, checkpoints 3, 4, 5 in order, then the finish line. It never lands where the next
	 * block would leave the grid.
	 */
	static List<int[]> fastestLine(int x, int y) {
		int[][] list = CurrentTrack.list;
		int[] from = new int[N * N * V * V * 4];
		java.util.Arrays.fill(from, -1);
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		int start = state(x, y, 0, 0, 0);
		from[start] = start;
		queue.add(start);
		while (!queue.isEmpty()) {
			int s = queue.poll();
			int cp = s % 4, vy = s / 4 % V - MAX_SPEED, vx = s / 4 / V % V - MAX_SPEED, py = s / 4 / V / V % N, px = s / 4 / V / V / N;
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++) {
					int nx = px + vx + dx, ny = py + vy + dy, nvx = nx - px, nvy = ny - py;
					if (nx + nvx < 1 || nx + nvx > N - 2 || ny + nvy < 1 || ny + nvy > N - 2 || Math.abs(nvx) >= MAX_SPEED || Math.abs(nvy) >= MAX_SPEED)
						continue;
					int value = list[nx][ny];
					if (s == start ? value != 6 : value < 2)
						continue;
					int ncp = cp;
					if (value == 3)
						ncp = 1;
					else if (value == 4 && cp == 1)
						ncp = 2;
					else if (value == 5 && cp == 2)
						ncp = 3;
					else if (value == 6 && cp == 3)
						return line(from, s, start, nx, ny);
					else if (value == 6 && cp > 0)
						continue;
					int next = state(nx, ny, nvx, nvy, ncp);
					if (from[next] == -1) {
						from[next] = s;
						queue.add(next);
					}
				}
		}
		throw new AssertionError("no way round the track");
	}

	private static int state(int x, int y, int vx, int vy, int cp) {
		return (((x * N + y) * V + vx + MAX_SPEED) * V + vy + MAX_SPEED) * 4 + cp;
	}

	private static List<int[]> line(int[] from, int s, int start, int x, int y) {
		LinkedList<int[]> line = new LinkedList<int[]>();
		line.add(new int[] { x, y });
		for (; s != start; s = from[s])
			line.addFirst(new int[] { s / 4 / V / V / N, s / 4 / V / V % N });
		return line;
	}
}
