/*
 * Configures the host page for the Vaadin UI: it loads bundled scripts and stylesheets and
 * declares the npm packages to install. It also enables server push, so the server can update the
 * browser without a client request, and applies the "symmetric" theme.
 */
package com.norsator.symmetric.console.ui;

import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.AppShellSettings;
import com.vaadin.flow.theme.Theme;

/**
 * Used in more generally configuration the HTML page that hosts Vaadin applications
 *
 */
@JsModule.Container({
		@JsModule(value = "./bootstrap.min.js"),
		@JsModule(value = "./canvg.js") })
@CssImport.Container({
		@CssImport(value = "./themes/symmetric/styles.css"),
		@CssImport(value = "./bootstrap.min.css"),
		@CssImport(value = "./grid.css", themeFor = "vaadin-grid"),
		@CssImport(value = "./text-field.css", themeFor = "vaadin-text-field"),
		@CssImport(value = "./upload.css", themeFor = "vaadin-upload") })
@NpmPackage.Container(value = {
		@NpmPackage(value = "jquery.panzoom", version = "3.2.3"),
		@NpmPackage(value = "jquery", version = "3.6.0"),
		@NpmPackage(value = "lit-html", version = "2.8.0"),
		// The npm packages that ./bootstrap.min.js, ./canvg.js and ./html2canvas.js import.
		@NpmPackage(value = "bootstrap", version = "5.3.3"),
		@NpmPackage(value = "canvg", version = "4.0.3"),
		@NpmPackage(value = "html2canvas", version = "1.4.1"),
		@NpmPackage(value = "jsplumb", version = "2.15.6")
})
@Push
@Theme(value = "symmetric")
public class AppShell implements AppShellConfigurator {
	private static final long version = 1L;

	@Override
	public void configurePage(AppShellSettings settings) {
		// Adds a favicon link with rel "shortcut icon" and size 32x32, served from
		// /icons/favicon.ico.
		settings.addFavIcon("shortcut icon", "/icons/favicon.ico", "32x32");
	}

}
