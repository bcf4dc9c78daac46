package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.Target;

import java.util.List;

public interface IListProvider {

    /**
     * Pages count from 0; null ends the list.
     */
    List<Target> getClientList(int page);

}
