/*
 * Start/stop contract shared by the mode controller and the wrappers that gate it.
 */
package com.lorrelix.dzzz.service.controller;

public interface Controller {

    void start();

    void stop();
}
