/**
 * One slot of the 8-slot text popup queue; GameScreen types the text in, holds it and scatters it.
 */
final class TextPopup {
	// ms since the popup started
	int time;
	int y;
	boolean started;
	// texts[] index; negative = invisible placeholder
	int textIndex;
	int length;
	/**
	 * Durations of the three phases named above: typing, holding and scattering.
	 */
	int typeDuration;
	int holdDuration;
	int fadeDuration;
	int totalDuration;
	// sprite drawn behind the text, -1 none
	int icon;
}
