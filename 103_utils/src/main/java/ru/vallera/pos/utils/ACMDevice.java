/*
 * Describes a USB serial device by its vendor id, product id and product name. Manufacturer,
 * kernel name and device type can be attached through chained setters that return this. Instances
 * are built directly or by parsing one udev rules line in ofRules. Equality and hashing use only
 * vendor id, product id and product name, so devices that differ only in kernel, manufacturer or
 * type compare equal.
 */
package ru.vallera.pos.utils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ACMDevice {

	private final String vendorId;
	private final String productId;
	private String productName;
    private String manufacturer;
	private String kernel;
	private USBDeviceType typeDevice;

	public ACMDevice(String vendorId, String productId) {
		this.vendorId = vendorId;
		this.productId = productId;
	}

	/**
	 * Keeps only the comma-separated ATTRS{key}=="value" entries, e.g. ATTRS{idVendor}=="1a2b"
	 * gives vendorId "1a2b", and absent attributes leave fields null. A repeated key makes toMap
	 * throw, and so does an entry without the }==" form, because it maps to null.
	 */
	public static ACMDevice ofRules(String rilesLine) {
		Map<String, String> props = Arrays.stream(rilesLine.split(",")).map(StringUtils::trimToEmpty).filter(s -> StringUtils.startsWithIgnoreCase(s, "ATTRS{"))
				.collect(Collectors.toMap(s -> StringUtils.substringBetween(s, "ATTRS{", "}"), v -> StringUtils.substringBetween(v, "}==\"", "\"")));
		return new ACMDevice(props.get("idVendor"), props.get("idProduct")).setProductName(props.get("product"));
	}

	public String getVendorId() {
		return vendorId;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public ACMDevice setProductName(String productName) {
		this.productName = productName;
		return this;
	}

    public String getManufacturer() {
        return manufacturer;
    }

    public ACMDevice setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public ACMDevice setKernel(String kernel) {
		this.kernel = kernel;
		return this;
	}

	public String getKernel() {
		return kernel;
	}

	public USBDeviceType getTypeDevice() {
		return typeDevice;
	}

	public ACMDevice setTypeDevice(USBDeviceType typeDevice) {
		this.typeDevice = typeDevice;
		return this;
	}

	@Override
	public String toString() {
		// Prints one field per tab-indented line; the device type is left out.
		return new StringJoiner(",\n\t", ACMDevice.class.getSimpleName() + "[\n\t", "\n]")
				.add("kernel='" + kernel + "'").add("vendorId='" + vendorId + "'")
				.add("productId='" + productId + "'").add("productName='" + productName + "'")
                .add("manufacturer='" + manufacturer + "'").toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ACMDevice)) {
			return false;
		}

		ACMDevice acmDevice = (ACMDevice) o;

		if (!Objects.equals(vendorId, acmDevice.vendorId)) {
			return false;
		}
		if (!Objects.equals(productId, acmDevice.productId)) {
			return false;
		}
		return Objects.equals(productName, acmDevice.productName);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, combined with the usual multiplier of 31, with a
		// null field counting as 0.
		int result = vendorId != null ? vendorId.hashCode() : 0;
		result = 31 * result + (productId != null ? productId.hashCode() : 0);
		result = 31 * result + (productName != null ? productName.hashCode() : 0);
		return result;
	}
}
