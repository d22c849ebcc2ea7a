package ru.vallera.pos.utils;

import java.io.IOException;
import java.util.Observable;

/**
 * A serial port named in the settings by a link (e.g. /dev/ttyScales) that may move: observers are
 * told when an operation on it fails, so they can look for the device again.
 */
public class SerialPortAdapterObservable extends Observable implements PortAdapter {

	private final SerialPortAdapter adapter;
	private String settingsPortID;

	public SerialPortAdapterObservable(SerialPortAdapter adapter) {
		this.adapter = adapter;
	}

	public void setSettingsPortID(String settingsPortID) {
		this.settingsPortID = settingsPortID;
	}

	private <T extends Exception> T failed(T e) {
		setChanged();
		notifyObservers(settingsPortID);
		return e;
	}

	@Override
	public void openPort() throws IOException, PortAdapterException {
		try {
			adapter.openPort();
		} catch (PortAdapterException e) {
			throw failed(e);
		}
	}

	@Override
	public void close() {
		adapter.close();
	}

	@Override
	public String getPort() {
		return adapter.getPort();
	}

	@Override
	public void write(int b) throws IOException {
		try {
			adapter.write(b);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		try {
			adapter.write(bytes);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	@Override
	public int[] read(int count) throws IOException {
		try {
			return adapter.read(count);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	@Override
	public int[] readAll() throws IOException {
		try {
			return adapter.readAll();
		} catch (IOException e) {
			throw failed(e);
		}
	}
}
