package cn.nubia.edgegesture;

/** Fake of an edge touch pointer: the side it started on. */
public class EdgeMotionEventPointer {
	public float downX;
	public int side;

	public EdgeMotionEventPointer(int id, float x, float y, long time) {
		downX = x;
	}
}
