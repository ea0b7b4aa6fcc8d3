/*
 * Binder returned by onBind; its start and stop calls only add or remove a package name as a line
 * filter.
 */
package com.lorrelix.dzzz.log;

import com.lorrelix.dzzz.LogCollectStub;

class LogServiceBinder extends LogCollectStub {
    final LogCollectService service;

    LogServiceBinder(LogCollectService s) {
        service = s;
    }

    @Override
    public void startCollect(String packageName) {
        service.addFilter(packageName);
    }

    @Override
    public void stopCollect(String packageName) {
        service.removeFilter(packageName);
    }

}
