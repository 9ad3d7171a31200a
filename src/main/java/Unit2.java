/**
 * One sprite of the sprite/touch-widget layer: a plain sprite, a button or a carousel.
 * GameScreen keeps them in entities[] and does all the work on them.
 */
final class Unit2 {
	// 0 plain sprite, 1 carousel
	int type;
	// role id looked up by indexOfId
	int id;
	// slot in entities[]
	int index;
	// anchoring flags read by spawnSprite
	int typeFlags;
	// anchor bits, used to shift x/y by the size
	int state;
	// bit 0: reacts to taps
	int layer;
	int x;
	int y;
	int width;
	int height;
	// position before anchoring
	int prevX;
	int prevY;
	String text;
	// horizontal movement/drag allowed
	boolean selectable;
	// vertical movement/drag allowed
	boolean clickable;
	// carousel data (14 ints), null for plain sprites
	int[] tileTable;
	// time of each event 1..12, Integer.MIN_VALUE = never
	int[] history;
	// last event sent to the sprite, -1 none
	int action;
	int actionTime;
	boolean active;
	boolean visible;
	boolean enabled;
	// draw-order priority
	int priority;
	// pressed or being dragged
	boolean mode;
	// static: not offset by the view scroll, drawn unclipped
	boolean counter;
	// pointer position at press
	int touchX;
	int touchY;
	// pointer speed at release, px/s
	int velocityX;
	int velocityY;
}
