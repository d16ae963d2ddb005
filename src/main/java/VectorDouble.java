import java.util.Vector;

public class VectorDouble extends Vector<Double> {
	public VectorDouble(int initialCapacity) {
		super(initialCapacity);
	}
}
