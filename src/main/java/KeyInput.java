/**
 * Key queue shared by the canvas thread, which adds the events, and the game thread, which takes
 * them. Keys are read as characters: left soft key 0, right soft key 1, fire 2, left 3, right 4,
 * up 5, down 6 and the digit keys as their own characters.
 */
public final class KeyInput {

	/** Key codes of the host (MicroEmulator), in the order of the characters 0 to 6. */
	private static final int[] KEY_CODES = { -6, -7, -5, -3, -4, -1, -2 };

	/** Latest keys taken, oldest first; long enough for the level-skip code. */
	public char[] history = new char[17];

	/** <code>true</code> while an event waits. */
	public volatile boolean keyHit;

	/** State of the key last taken: 0 down, 1 up. */
	public byte keyState;

	/**
	 * A 32-slot ring buffer of events. first is the slot of the oldest event, count is the number
	 * waiting, and keys and states share slots.
	 */
	private char[] keys = new char[32];
	private byte[] states = new byte[32];
	private int first;
	private int count;

	/**
	 * Queues a key-down event.
	 * 
	 * @param keyCode The key code of the host.
	 */
	public synchronized void press(int keyCode) {
		add(keyCode, (byte) 0);
	}

	/**
	 * Queues a key-up event.
	 * 
	 * @param keyCode The key code of the host.
	 */
	public synchronized void release(int keyCode) {
		add(keyCode, (byte) 1);
	}

	/**
	 * Takes the oldest event, sets keyState and adds the key to the history.
	 * 
	 * @return the key as a character.
	 */
	public synchronized char keyPressed() {
		// Call this only while keyHit is true, because nothing here checks count.
		char key = keys[first];
		keyState = states[first];
		// The index wraps from 31 back to 0.
		first = (first + 1) % keys.length;
		count--;
		// keyHit is updated inside the lock, so the game thread sees the queue empty only once the
		// last event has been taken.
		keyHit = count > 0;
		// The history shifts one place left, dropping the oldest key, and the newest goes in the
		// last of the 17 slots.
		System.arraycopy(history, 1, history, 0, history.length - 1);
		history[history.length - 1] = key;
		return key;
	}

	/** Empties the history. */
	public synchronized void clearHistory() {
		// The history is replaced with a new zeroed array of the same length.
		history = new char[history.length];
	}

	private void add(int keyCode, byte state) {
		char key;
		// The digit keys, codes 48 to 57, pass through as their own characters.
		if (keyCode >= '0' && keyCode <= '9') {
			key = (char) keyCode;
		} else {
			key = 0;
			// key ends at the index of the matching code, so -5 gives 2, fire. No match leaves it
			// at 7.
			while (key < KEY_CODES.length && KEY_CODES[key] != keyCode) {
				key++;
			}
		}
		// Other keys, and events past a full queue, are left out.
		if (key == KEY_CODES.length || count == keys.length) {
			return;
		}
		// The slot at (first + count) % 32 is the free one just after the newest event.
		keys[(first + count) % keys.length] = key;
		states[(first + count) % keys.length] = state;
		count++;
		keyHit = true;
	}
}
