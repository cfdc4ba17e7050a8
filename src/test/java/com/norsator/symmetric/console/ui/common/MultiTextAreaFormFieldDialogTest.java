package com.norsator.symmetric.console.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.TextField;

/** The script editor dialog shows the fields' scripts in its editors and writes what is typed there back. */
class MultiTextAreaFormFieldDialogTest {

    @BeforeEach
    void setUp() {
        MockVaadin.setup();
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void editorsKeepTheTypedScriptsAndApplyThemToTheFields() {
        IUIController controller = (IUIController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> method.getName().equals("getMessage")
                        ? args[0] : method.getReturnType() == boolean.class ? false : null);
        TextField before = new TextField();
        before.setValue("select 1");
        TextField after = new TextField();
        List<HasValue<?, String>> fields = Arrays.asList(before, after);
        MultiTextAreaFormFieldDialog dialog = new MultiTextAreaFormFieldDialog("Scripts",
                Arrays.asList("Before", "After"), fields, 1, controller);
        assertEquals("select 1", dialog.textFields.get(0).getValue());

        dialog.textFields.get(0).setValue("delete from item");
        dialog.textFields.get(1).setValue("update item set name = 'x'");
        dialog.apply();

        assertEquals("delete from item", before.getValue());
        assertEquals("update item set name = 'x'", after.getValue());
        assertEquals("delete from item", dialog.textFields.get(0).getValue());
    }
}
