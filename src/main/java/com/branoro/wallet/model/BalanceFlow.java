/*
 * One page of balance-flow entries; the list is exposed only through its getter.
 */
package com.branoro.wallet.model;

import java.util.List;

/**
 * 零钱明细的一页。
 */
public class BalanceFlow {

    private List<BalanceFlowInfo> trades;

    public List<BalanceFlowInfo> getTrades() {
        return trades;
    }
}
