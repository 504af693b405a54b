/*
 * Shows a popup menu next to an anchor view, with an arrow that points at the anchor. The
 * constructor inflates the layout, finds its two arrow images and loads a translation animation
 * with a custom easing curve. show() measures the content and centres it across the screen. It
 * places the menu below the anchor when there is room and above it otherwise, shows the arrow that
 * points toward the anchor, and picks an enter style for that side. The window, windowManager,
 * anchor and preShow it relies on are inherited from menuWindow.
 */
package ralrimex.free.popumenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import ralrimex.free.R;

public class menu extends menuWindow {
 /**
  * Public, so code outside this class can reach the views inside the inflated layout.
  */
 public final View root;

 private final Context context;
 private final ImageView arrowUp;
 private final ImageView arrowDown;
 private final LayoutInflater inflater;

 private final Animation loadAnimation;

 public static final int GROW_FROM_LEFT = 1;
 public static final int GROW_FROM_CENTER = 2;

 private boolean startAnimation;
 private int animationStyle;

 private Context anchorContext;

 public menu(View anchor, int layout) {
     super(anchor);
     anchorContext = anchor.getContext();
     this.context = anchor.getContext();

     this.inflater = (LayoutInflater) context
             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

     this.root = inflater.inflate(layout, null);

     arrowDown=(ImageView) root.findViewById(R.id.arrow_down);
     arrowUp = (ImageView) root.findViewById(R.id.arrow_up);

     setContentView(root);

     loadAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.translation);
     // The curve overshoots and settles: t=0 gives 1.2-1.21=-0.01, it peaks at 1.2 near t=0.71
     // (where x=0), and t=1 gives 1.2-0.2025=0.9975.
     loadAnimation.setInterpolator(new Interpolator() {
         public float getInterpolation(float t) {
             float x = 1.55f * t - 1.1f;
             return (1.2f - x * x);
         }
     });   
    
     animationStyle = GROW_FROM_CENTER;
     startAnimation = true;
 }

 /**
  * The style is only read by show(), so a change applies at the next show; values other than the
  * two constants leave the window's style as it was.
  */
 public void setAnimationStyle(int animationStyle) {
     this.animationStyle = animationStyle;
 }

 @SuppressLint("NewApi")
public void show() {
     preShow();

     int[] location = new int[2];
     anchor.getLocationOnScreen(location);

     // The anchor's bounds in screen coordinates, the same space that showAtLocation uses.
     Rect anchorRect = new Rect(location[0], location[1], location[0]+ anchor.getWidth(), location[1] + anchor.getHeight());

     int rootWidth; int rootHeight; int screenWidth; int screenHeight;
     
     // Below API 13 the display's own width and height are read; later levels fill a Point through
     // getSize.
     if(Build.VERSION.SDK_INT<13){
    	 screenWidth = windowManager.getDefaultDisplay().getWidth();
    	 screenHeight = windowManager.getDefaultDisplay().getHeight();
     }
     else{
      Point size = new Point();
      windowManager.getDefaultDisplay().getSize(size);
    	 screenWidth = size.x;
    	 screenHeight = size.y;
     }
     window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

     root.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
     root.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
     
     // The measured size is read straight after measure, before the window is shown.
     rootWidth=root.getMeasuredWidth();
     rootHeight=root.getMeasuredHeight();
    
     // Centred horizontally: a 1080-wide screen and a 600-wide menu give xPos 240.
     int xPos = ( screenWidth - rootWidth) / 2;
     int yPos = anchorRect.top - rootHeight;

     boolean onTop = true;

     // The menu defaults to above the anchor and moves below only if the space under it is
     // strictly larger than the menu: with screen height 1920, anchor bottom 1500 and menu height
     // 500, the space is 420, so it stays on top.
     if ((screenHeight - anchorRect.bottom) > rootHeight) {
         yPos = anchorRect.bottom;
         onTop = false;
     }

     // The offset is the anchor's centre measured from the menu's left edge. An anchor at x=100
     // that is 200 wide has its centre at 200, and with xPos 240 the offset is -40. A menu above
     // the anchor uses the down arrow.
     displayDirectionChoice(onTop ? R.id.arrow_down : R.id.arrow_up, location[0] + anchor.getWidth()/2 - xPos);
  
     // PopupWindow applies an animation style when it is shown, so the style is set before
     // showAtLocation.
     setAnimationStyle(onTop);
      window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
 }

 private void setAnimationStyle(boolean top) {

     switch (animationStyle) {

     case GROW_FROM_LEFT:
         window.setAnimationStyle(top ? R.style.Animations_PopUpMenu : R.style.Animations_PopDownMenu);
         break;
  
     case GROW_FROM_CENTER:
         window.setAnimationStyle(top ? R.style.Animations_GrowFromTop : R.style.Animations_GrowFromBottom);
         break;
     }
 }

 private void displayDirectionChoice(int requestedId, int arrowOffset) {
       ImageView arrowToUse=(requestedId==R.id.arrow_up ? arrowUp : arrowDown);
       ImageView arrowToDismiss=(requestedId==R.id.arrow_up ? arrowDown : arrowUp);
  
      // arrowUp's measured width is used for whichever arrow is shown.
      int arrowWidth = arrowUp.getMeasuredWidth();
    
      arrowToUse.setVisibility(View.VISIBLE);
      // arrowOffset is the anchor's centre from the menu's left edge
      ((ViewGroup.MarginLayoutParams) arrowToUse.getLayoutParams()).leftMargin = arrowOffset - arrowWidth / 2;
      // GONE, not INVISIBLE, so the unused arrow takes no space in the layout.
      arrowToDismiss.setVisibility(View.GONE);
    }
}
