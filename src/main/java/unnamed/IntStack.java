/*
 * A fixed-capacity int stack backed by an array; pop also stores its result in lastValue.
 */
package unnamed;

public class IntStack {

	private int[] data;
	private int top;
	public int lastValue;

	public IntStack(int capacity) {
		data = new int[capacity];
	}

	public int pop() {
		lastValue = data[--top];
		return lastValue;
	}

	public void push(int value) {
		data[top++] = value;
	}

	public void clear() {
		top = 0;
	}

}
