/*
 * Holds minimum retail prices for six product kinds. It has no setters, and each getter returns
 * null for both an unset and a zero value.
 */
package ru.vallera.pos.kabinet;

public class MinRetailPriceValue {

    private Long vodka;
    private Long liquor;
    private Long cognac;
    private Long brandy;
    private Long champagne;
    private Long tobacco;

    public Long getVodka() {
        // Example: a stored 0 gives null, and a stored 15000 gives 15000.
        return vodka == null || vodka == 0 ? null : vodka;
    }

    public Long getLiquor() {
        return liquor == null || liquor == 0 ? null : liquor;
    }

    public Long getCognac() {
        return cognac == null || cognac == 0 ? null : cognac;
    }

    public Long getBrandy() {
        return brandy == null || brandy == 0 ? null : brandy;
    }

    public Long getChampagne() {
        return champagne == null || champagne == 0 ? null : champagne;
    }

    public Long getTobacco() {
        return tobacco == null || tobacco == 0 ? null : tobacco;
    }

}
