package nubia.os.edge;

/** Fake of the phone's edge feature switch. */
public class EdgeFeatureConfig {
	public static boolean isEdgeFeatureEnable() {
		return false;
	}
}
