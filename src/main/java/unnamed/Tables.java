/*
 * Holds constant int tables as interface fields, so implementing classes can read them
 * unqualified. layoutECount is fixed at 4, the length of layoutE.
 */
package unnamed;

public interface Tables {
  int[] layoutA = { 10, 2, 3, 4, 5, 15, 16, 8 };
  int[] layoutB = { 10, 2, 3, 4, 5, 16, 7, 8 };
  int[] layoutC = { 10, 11, 8 };
  int[] layoutD = { 12, 13, 8 };
  int[] layoutE = { 12, 13, 2, 9 };
  int layoutECount = layoutE.length;
  int[][] moveTable = { { 0, 1, 2, 1, 0 }, { 0, 3 }, { 0 } };
  int[] offsets = { 3, 2, 1, 0, -1, -3, -5 };
}
