package ru.cynelin.lottery.domain.objects;

/**
 * Product lifecycle state, from draft to archive.
 */
public enum LotteryProductStatus {
    //Черновик
    IS_DRAFT,
    //Активирован
    ACTIVATED,
    //В архиве
    IN_ARCHIVE
}
