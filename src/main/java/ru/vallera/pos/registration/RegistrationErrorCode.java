package ru.vallera.pos.registration;

/**
 * Why a registration (or closing of the fiscal drive) failed, as reported to the cabinet.
 */
public enum RegistrationErrorCode {
	CFG_ERROR, FS_ERROR, CABINET_IS_DISCONNECTED, SHIFT_IS_OPENED, FN_IS_DIFFERENT, FN_CLOSED, FN_NOT_REGISTERED,
	FN_ALREADY_REGISTERED, HAS_UNSENT_DOCUMENTS, KKT_NOT_FISCAL, KKT_IS_ALREADY_FISCAL, KKT_INN_EMPTY, KKT_REGISTER_INFO_FAILED,
	INVALID_KKT_REG_NUM, ADDR_EMPTY, REAL_ADDR_EMPTY
}
