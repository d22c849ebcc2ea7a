/*
 * Collects one user record into a UserVO and normalizes it in validate(). Fields are filled
 * through setProfileCode, setAuthString and the UserVO returned by getUserVO(). validate() checks
 * lengths, cuts the name to 100 characters and remaps the profile code to a role guid. It also
 * drops an INN that fails individual validation, derives the card and barcode from the auth
 * string, and replaces the password with a GOST 34.11 hash. validate() calls getRole().setGuid, so
 * a role must be present; setProfileCode always sets one.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.HashUtil;
import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.user.RoleVO;
import ru.vallera.pos.user.UserVO;
import ru.cynelin.utils.validators.InnValidator;

public class UserParsed implements ParsedDataType {

	private static final String BARCODE_PREFIX = "X-";
	private static final long CASHIER_ROLE_GUID = 1L;
	private static final long ADMINISTRATOR_ROLE_GUID = 2L;
	private static final long SERVICE_ENGINEER_ROLE_GUID = 3L;

	/**
	 * Profile codes from the source format, grouped for convertUserProfileToRoleGuid.
	 */
	private static final List<Long> CASHIER_PROFILE_CODES = Arrays.asList(2L, 20L, 102L, 1002L);
	private static final List<Long> ADMINISTRATOR_PROFILE_CODES = Arrays.asList(3L, 30L, 103L, 1003L);

	private final UserVO userVO = new UserVO();
	
	private String authString;
	
	@Override
	public void validate() {
		AtolParserUtils.verifyStringLength(userVO.getTabNumber(), 1, 40, "User tab number");
		AtolParserUtils.verifyStringLength(authString, 255, "Auth string");
		
		if(userVO.getName() != null) {
			userVO.setName(StringUtils.left(userVO.getName(), 100));
		}
		userVO.getRole().setGuid(convertUserProfileToRoleGuid(userVO.getRole().getGuid()));
		
		if(userVO.getInn() != null && !InnValidator.validateIndividual(userVO.getInn())) {
			userVO.setInn(null);
		}
		
		// A null auth string leaves the card and barcode untouched. Otherwise every "X-" is
		// removed and only a 6-character remainder is kept; "X-123456" gives "123456", and any
		// other length clears both.
		if(authString != null) {
			String set10Card = StringUtils.trimToNull(authString.replaceAll(BARCODE_PREFIX, ""));
			if(set10Card != null && set10Card.length() == 6) {
				userVO.setSet10Card(set10Card);
				userVO.setBarcode(set10Card);
			} else {
				userVO.setSet10Card(null);
				userVO.setBarcode(null);
			}
		}
		
		// A 6-character password is hashed. Otherwise a 6-character card is hashed as the
		// password, and failing both the password is cleared.
		try {
			if(userVO.getPasswordUnique() != null && userVO.getPasswordUnique().length() == 6) {
				userVO.setPasswordUnique(HashUtil.getHashStringGOST3411(userVO.getPasswordUnique()));
			} else {
				if(userVO.getSet10Card() != null && userVO.getSet10Card().length() == 6) {
					userVO.setPasswordUnique(HashUtil.getHashStringGOST3411(userVO.getSet10Card()));
				} else {
					userVO.setPasswordUnique(null);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CatalogParserException("Unable to encode password", e);
		}
	}

	/**
	 * A null code leaves the new role's guid at its default, which validate() then remaps.
	 */
	public void setProfileCode(Long profileCode) {
		RoleVO role = new RoleVO();
		if(profileCode != null) {
			role.setGuid(profileCode);
		}
		userVO.setRole(role);
	}
	
	public void setAuthString(String authString) {
		this.authString = authString;
	}
	
	public UserVO getUserVO() {
		return userVO;
	}

	/**
	 * Codes in CASHIER_PROFILE_CODES give 2, codes in ADMINISTRATOR_PROFILE_CODES give 3, and null
	 * or any other code gives 1; for example 103 gives 3 and 5 gives 1.
	 */
	static Long convertUserProfileToRoleGuid(Long profileCode) {
		if (profileCode != null) {
			if (CASHIER_PROFILE_CODES.contains(profileCode)) {
				return ADMINISTRATOR_ROLE_GUID;
			} else if (ADMINISTRATOR_PROFILE_CODES.contains(profileCode)) {
				return SERVICE_ENGINEER_ROLE_GUID;
			}
		}
		return CASHIER_ROLE_GUID;
	}
}
