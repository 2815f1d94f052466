package welroren.secsignerext;

import java.util.Arrays;

/**
 * This class represents a stack of XML element nodes.
 * It starts with room for 16 elements and doubles its
 * capacity when needed.
 */
public class XmlElementStack {
	
	XmlElementNode[] elements;
	int count;
	
	public XmlElementStack() {
		count = 0;
		elements = new XmlElementNode[16];
	}
	
	public void push(XmlElementNode element) {
		// The array grows while one slot is still free, so it is always at least one element
		// larger than the count.
		if (count + 1 >= elements.length) {
			elements = Arrays.copyOf(elements, elements.length * 2);
		}
		elements[count++] = element;
	}
	
	public XmlElementNode pop() {
		// Popping an empty stack throws ArrayIndexOutOfBoundsException. The popped slot keeps its
		// reference until it is overwritten.
		return elements[--count];
	}
	
	public XmlElementNode peek() {
		return elements[count - 1];
	}
	
	public int size() {
		return count;
	}

	public void release() {
		for (int i=0; i<elements.length; i++) {
			elements[i] = null;
		}
		elements = null;
		// After release the stack cannot be used again; any push or pop fails.
		count = -1;
	}
}
