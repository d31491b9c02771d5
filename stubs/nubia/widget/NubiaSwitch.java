// Stand-in for the Nubia phone framework's switch widget: a small working replacement written
// for this project, a plain Switch.
package nubia.widget;

import android.content.Context;
import android.widget.Switch;

public class NubiaSwitch extends Switch {
	public NubiaSwitch(Context context) {
		super(context);
	}
}
