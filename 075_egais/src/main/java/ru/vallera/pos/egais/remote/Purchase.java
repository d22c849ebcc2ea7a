/*
 * Copies a Cheque's header fields and its bottle list into a serializable Purchase, parsing the
 * cheque's date text into a LocalDateTime. toString prints the result one field per line.
 */
package ru.vallera.pos.egais.remote;

import java.io.Serializable;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.egais.cheque.Cheque;
import ru.cynelin.utils.formatters.Pattern;

public class Purchase implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Position> positions = new ArrayList<>();
	private String inn;
	private String kpp;
	private String address;
	private String name;
	private String kassa;
	private BigInteger shift;
	private BigInteger number;
	private LocalDateTime datetime;

	private Purchase() {}

	/**
	 * This is the only way to get an instance, since the constructor is private. Every field is
	 * set here, and toString relies on datetime being present.
	 */
	public static Purchase of(Cheque check) {
		Purchase result = new Purchase();
		result.kassa = check.getKassa();
		result.number = check.getNumber();
		result.shift = check.getShift();
		// LocalDateTime.parse throws DateTimeParseException when the text does not match the
		// DDMMYYHHmm pattern, so of() fails instead of leaving datetime empty.
		result.datetime = LocalDateTime.parse(check.getDatetime(), Pattern.DDMMYYHHmm.formatter());
		result.name = check.getName();
		result.inn = check.getInn();
		result.kpp = check.getKpp();
		result.address = check.getAddress();
		// Each bottle becomes one Position, in the cheque's order.
		result.positions.addAll(check.getBottle().stream().map(Position::of).collect(Collectors.toList()));
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Purchase{\n");
		sb.append("kassa='").append(kassa).append('\'');
		sb.append("\n, shift=").append(shift);
		sb.append("\n, number=").append(number);
		sb.append("\n, datetime='").append(datetime.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter())).append('\'');
		sb.append("\n, name='").append(name).append('\'');
		sb.append("\n, inn='").append(inn).append('\'');
		sb.append("\n, kpp='").append(kpp).append('\'');
		sb.append("\n, address='").append(address).append('\'');
		sb.append("\n, positions=").append(positions);
		sb.append("\n").append('}');
		return sb.toString();
	}
}
