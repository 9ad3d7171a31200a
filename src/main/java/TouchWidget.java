/**
 * One sprite of the sprite/touch-widget layer: a plain sprite, a button or a carousel.
 * GameScreen keeps them in entities[] and does all the work on them.
 */
final class TouchWidget {
	// 0 plain sprite, 1 carousel
	int type;
	// role id looked up by indexOfId
	int id;
	// slot in entities[]
	int index;
	// anchoring flags read by spawnSprite
	int typeFlags;
	// anchor bits, used to shift x/y by the size
	int anchorBits;
	// bit 0: reacts to taps
	int tapFlags;
	/**
	 * Position after anchoring; rawX and rawY hold the one from before.
	 */
	int x;
	int y;
	int width;
	int height;
	// position before anchoring
	int rawX;
	int rawY;
	String text;
	// horizontal movement/drag allowed
	boolean dragsHorizontally;
	// vertical movement/drag allowed
	boolean dragsVertically;
	// carousel data (14 ints), null for plain sprites
	int[] carouselData;
	// time of each event 1..12, Integer.MIN_VALUE = never
	int[] eventTimes;
	// last event sent to the sprite, -1 none
	int lastEvent;
	int lastEventTime;
	boolean active;
	boolean visible;
	boolean enabled;
	// draw-order priority
	int priority;
	// pressed or being dragged
	boolean isPressed;
	// static: not offset by the view scroll, drawn unclipped
	boolean screenFixed;
	// pointer position at press
	int touchX;
	int touchY;
	// pointer speed at release, px/s
	int velocityX;
	int velocityY;
}
