/**
 * Slot of GameScreen's enemies[] array; the game keeps no state in it.
 */
final class Enemy {
}
