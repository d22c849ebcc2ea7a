/*
 * Specialises the inherited protocol-100 scales driver. It supplies its own display name, provider
 * key and version, marks itself interactive, and recognises only scales whose parameters carry
 * metrologic data. Zeroing reuses the base class's request sending.
 */
package ru.vallera.pos.scales.cynelin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.scales.ScalesParameters;
import ru.vallera.pos.scales.massak.protocol100.MassaKProtocol100;
import ru.vallera.pos.scales.massak.protocol100.commands.request.Request;
import ru.vallera.pos.scales.massak.protocol100.commands.response.SetZeroResponse;
import ru.cynelin.semver.Version;

public class CynelinFormat extends MassaKProtocol100 {

	private static final Logger LOG = LoggerFactory.getLogger(CynelinFormat.class);
	private final Version VERSION = Version.of(1, 0, 0);

	@Override
	public String getReadableName() {
		return "Дримкас Формат";
	}

	@Override
	public String getProvider() {
		return "cynelin_format";
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	protected boolean isRightScales(ScalesParameters params) {
		// Detection depends only on this flag, so a protocol-100 device without metrologic data is
		// not matched by this driver.
		return params.hasMetrologicData();
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}

	@Override
	public Version getVersion() {
		return VERSION;
	}

	@Override
	public void setZero() {
		// Passes SetZeroResponse's constructor as the factory for the reply to the set-zero
		// request.
		sendRequest(Request.SET_ZERO, SetZeroResponse::new);
	}
}
