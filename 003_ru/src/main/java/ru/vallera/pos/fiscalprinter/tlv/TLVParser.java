/*
 * Decodes little-endian tag-length-value data into a map keyed by FNTag that accepts repeated
 * keys. Each record is a 2-byte tag, a 2-byte length and that many payload bytes. FNTag turns the
 * payload into a value, and complex tags are parsed recursively into a nested map. The result map
 * is a field that parse clears, so each call overwrites the previous result.
 */
package ru.vallera.pos.fiscalprinter.tlv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.utils.NotUniqueKeyMap;

public class TLVParser {

	private static final Logger log = LoggerFactory.getLogger(TLVParser.class);
	private final NotUniqueKeyMap<FNTag, Object> values = new NotUniqueKeyMap<>();

	private void readBuffer(ByteBuffer buffer, NotUniqueKeyMap<FNTag, Object> parentTag, int tabCount) {
		while(buffer.remaining() > 0) {
			// Low byte first: bytes 23 04 02 00 give tag 0x0423 = 1059 and length 2.
			int tag = buffer.getShort();
			if(buffer.remaining() < 1) {
				throw new CashException(String.format("Wrong buffer remaining: %d. Must be more then 0", buffer.remaining()));
			}
			int len = buffer.getShort();

			byte[] data = new byte[len];

			// A declared length beyond the bytes left throws CashException rather than copying
			// part of a record.
			if(buffer.remaining() < len) {
				throw new CashException(String.format("Wrong buffer remaining: %d. Must be more then %d", buffer.remaining(), len-1));
			}
			buffer.get(data, 0, len);

			FNTag fnTag = FNTag.ofTag(tag);

			Object value = fnTag.getValue(data);

			if(fnTag.isComplex()) {
				var list = new NotUniqueKeyMap<FNTag, Object>();
				values.put(fnTag, list);

				String format = StringUtils.repeat("\t", tabCount) + "[{}] {} (len: {})";
				log.debug(format, tag, fnTag.getDescription(), len);
				// The child map is stored under the tag before its content is read, and the
				// payload is parsed as its own buffer with one tab of log indent.
				readBuffer(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), list, 1);
			} else {
				if(parentTag != null) {
					parentTag.put(fnTag, value);
				} else {
					values.put(fnTag, value);
				}
				String format = StringUtils.repeat("\t", tabCount) + "[{}] {}: {} (len: {})";
				log.debug(format, tag, fnTag.getDescription(), value, len);
			}
		}
	}

	public NotUniqueKeyMap<FNTag, Object> parse(byte[] bytes) {
		values.clear();
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

		readBuffer(buffer, null, 0);

		return values;
	}

	public static void main(String[] args) throws Exception {
		SettingsManager.getSettings(EdoSettings.class).load();
		// Settings are loaded before a saved binary dump is parsed.
		var keylessMap = new TLVParser().parse(FileUtils.readFileToByteArray(Paths.get("D:", "0", "pirit_42.bin").toFile()));
		System.out.println(keylessMap);
		System.out.println(keylessMap.getOnce(FNTag.TAG_1059, null));
	}

}
