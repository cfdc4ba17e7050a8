/*
 * A class with no fields or methods; its instances carry no data.
 */
package com.norsator.symmetric.console.ui.screen.design;

public class GroupLinkDetail {

}
