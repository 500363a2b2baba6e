/*
 * Holds a mutable grid position as a managed, serializable object, with both coordinates starting
 * at zero.
 */
import com.sun.sgs.app.ManagedObject;

import java.io.Serializable;

/**
 * A position on the planet grid.
 */
public class Point implements ManagedObject, Serializable {

	private static final long serialVersionUID = 1L;

	public int x = 0;
	public int y = 0;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
