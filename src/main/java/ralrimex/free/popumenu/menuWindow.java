/*
 * Wraps a PopupWindow tied to an anchor view. The constructor installs a touch interceptor that
 * dismisses the window on ACTION_OUTSIDE. preShow sets wrap-content size, focus and outside
 * touches before the window is shown.
 */
package ralrimex.free.popumenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow on an anchor view; a touch outside it closes it.
 */
public class menuWindow {
	protected final View anchor;
	protected final PopupWindow window;
	protected final WindowManager windowManager;
	private View root;

	public menuWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	protected void preShow() {
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		// Outside touches must be enabled for the interceptor to receive ACTION_OUTSIDE.
		window.setOutsideTouchable(true);
		// This re-applies the stored root, so setContentView has to be called before preShow.
		window.setContentView(root);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void dismiss() {
		window.dismiss();
	}
}
