package net.melsafen.ui;

/**
 * Maps a slot index to a resource id. Valid slots are 0..24; a larger index throws
 * ArrayIndexOutOfBoundsException. Callers receive -1 for slots this theme lacks.
 */
public class ThemeManager implements ThemeResolver {
	// Resource ids indexed by slot; -1 where this theme provides none
	private static int[] resourceIds = new int[] {
			2131821285, -1, 2131493024, -1, 2131492946, 2131492897, -1, -1,
			2131492992, 2131296376, 2131296701, 2131296867, 2131296624,
			2131296431, 2131296512, 2131296616, 2131296528, 2131296436,
			2131296830, -1, -1, -1, -1, -1, -1
	};

	@Override
	public int getResourceId(int id) {
		return resourceIds[id];
	}
}
