package ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;

/**
 * A position to split in an act, with the callbacks that update (and scroll to), add after a
 * given position, and delete act positions.
 */
public class RestsSplitParams {
	private final RestsType restsType;
	private final EgaisRestsActPosition position;
	private final BiConsumer<EgaisRestsActPosition, Boolean> updateConsumer;
	private final BiConsumer<EgaisRestsActPosition, String> addConsumer;
	private final Consumer<EgaisRestsActPosition> deleteConsumer;

	public RestsSplitParams(RestsType restsType, EgaisRestsActPosition position, BiConsumer<EgaisRestsActPosition, Boolean> updateConsumer,
			BiConsumer<EgaisRestsActPosition, String> addConsumer, Consumer<EgaisRestsActPosition> deleteConsumer) {
		this.restsType = restsType;
		this.position = position;
		this.updateConsumer = updateConsumer;
		this.addConsumer = addConsumer;
		this.deleteConsumer = deleteConsumer;
	}

	public RestsType getRestsType() {
		return restsType;
	}

	public EgaisRestsActPosition getPosition() {
		return position;
	}

	/**
	 * The rests search starts with the position's alc code, the key the split matches on.
	 */
	public String getPreSearchString() {
		return position.getAlcCode();
	}

	public BiConsumer<EgaisRestsActPosition, Boolean> getUpdateConsumer() {
		return updateConsumer;
	}

	public BiConsumer<EgaisRestsActPosition, String> getAddConsumer() {
		return addConsumer;
	}

	public Consumer<EgaisRestsActPosition> getDeleteConsumer() {
		return deleteConsumer;
	}
}
