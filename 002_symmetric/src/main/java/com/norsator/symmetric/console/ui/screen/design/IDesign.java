package com.norsator.symmetric.console.ui.screen.design;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface IDesign {

}
