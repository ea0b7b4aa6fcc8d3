package com.lorrelix.dzzz.service.controller;

import com.lorrelix.dzzz.service.DozeService;

public class ControllerFactory {

    // Wifi controller wraps the charging controller, which wraps the mode controller.
    public static Controller createController(DozeService service) {
        Controller modeController = new ModeController(service);
        Controller chargingController = new ChargingController(service.getApplicationContext(), modeController);
        // Only the outermost controller is returned. Starting or stopping it drives the whole
        // chain.
        return new WifiController(service.getApplicationContext(), chargingController);
    }
}
