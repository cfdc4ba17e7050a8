/*
 * Shows a script editor: a header label above an Ace editor, with validation that checks the
 * editor text according to the current Mode. For Java, validate calls the subclass's compile and
 * turns compiler diagnostics into red markers. To place them, showErrors maps each diagnostic line
 * back to the editor by subtracting countHeaderLines plus two. BeanShell text is wrapped in a
 * method body and parsed line by line, and any other mode is parsed as SQL with JSqlParser.
 * setMethod renders the method signature as HTML in the header, linking its return type, its
 * parameter types and the method itself to javadoc pages, and a selection listener keeps
 * cursorPosition up to date.
 */
package com.norsator.symmetric.console.ui.common;

import bsh.Parser;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMarkerColor;
import de.f0rce.ace.enums.AceMode;
import de.f0rce.ace.events.AceSelectionChanged;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.Consumer;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.util.SimpleClassCompilerException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;

public abstract class AbstractScriptEditor extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final String JAVASE_6_DOCS_API = "<a href='http://docs.oracle.com/javase/6/docs/api/";

    private static final String SYMMETRICDS_SF_NET_DOC = "<a href='http://symmetricds.sf.net/doc/";

    private static final String PRE_PRETTYPRINT = "<pre class='prettyprint' style='white-space: pre-wrap;'>";

    private static final String PRE_ENDTAG = "</pre>";

    protected Method method;

    protected Mode mode = Mode.JAVA;

    protected AceEditor editor;

    protected Label header;

    protected Class<?>[] interfaceClasses;

    protected StandardReflectionParameterNameDiscoverer discoverer = new StandardReflectionParameterNameDiscoverer();

    /**
     * Start offset of the latest selection in the editor, updated by the selection listener; stays
     * 0 until the user selects or moves the cursor.
     */
    protected int cursorPosition = 0;

    /**
     * Passed to every notification this class shows. It is never assigned here, so it is null
     * unless a subclass sets it.
     */
    protected Consumer<Boolean> shortcutToggler;

    public AbstractScriptEditor() {
        setSizeFull();
        editor = UiUtils.createAceEditor();
        editor.setMode(AceMode.java);
        editor.addSelectionChangeListener((ComponentEventListener<AceSelectionChanged> & Serializable)event-> {
            cursorPosition = event.getSelection().getStartIndex();
        });
        editor.setSizeFull();
        header = new Label();
        add(header);
        addAndExpand(editor);
    }
    
    public void focus() {
        editor.focus();
    }

    /**
     * Assigns the field directly rather than through setMethod, so the header text is not built by
     * this constructor.
     */
    public AbstractScriptEditor(Method method) {
        this();
        this.method = method;
    }

    public void setValue(String text) {
        editor.setValue(text);
    }

    public String getValue() {
        return editor.getValue();
    }

    public void setInterfaceClasses(Class<?>... interfaceClazzes) {
        this.interfaceClasses = interfaceClazzes;
    }

    public Class<?>[] getInterfaceClasses() {
        return interfaceClasses;
    }

    /**
     * A null method clears and hides the header. Otherwise the header shows the declaration from
     * getMethodDeclaration inside a pretty-print pre block, which needs interfaceClasses to be set
     * first if interface javadoc links are wanted.
     */
    public void setMethod(Method method) {
        this.method = method;
        if (method == null) {
            header.setText("");
            header.setVisible(false);            
        } else {
            header.setText(PRE_PRETTYPRINT + getMethodDeclaration() + PRE_ENDTAG);
            header.setVisible(true);
        }
    }

    public Method getMethod() {
        return method;
    }
    
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public AceEditor getEditor() {
        return editor;
    }

    /**
     * Types without a package, such as primitives and arrays, are written as their plain name with
     * no link. Other types link to a page path built from the qualified name, with dots turned
     * into slashes: for example java.util.List becomes java/util/List.html with the link text
     * List.
     */
    private void appendJavadocLink(Class<?> type, StringBuilder link) {
        if (type.getPackage() == null) {
            link.append(type.getName());
        } else {
            // Types from packages containing "norsator" link to the project javadoc for the
            // major.minor version, made from the first two parsed version numbers.
            if (type.getPackage().toString().contains("norsator")) {
                int[] versionNumbers = Version.parseVersion(Version.version());
                String version = versionNumbers[0] + "." + versionNumbers[1];
                link.append(SYMMETRICDS_SF_NET_DOC).append(version).append("/javadoc/");
            } else {
                link.append(JAVASE_6_DOCS_API);
            }
            link.append(type.getName().replaceAll("\\.", "/"));
            link.append(".html' target='_blank'>");
            link.append(type.getSimpleName());
            link.append("</a>");
        }
    }

    /**
     * Links the method name to an anchor on its javadoc page, using the project javadoc for the
     * major.minor version. The page belongs to the last class in interfaceClasses that declares a
     * public method with the same name and parameter types, falling back to the method's declaring
     * class. method must be non-null.
     */
    private void appendMethodJavadoc(StringBuilder link) {
        int[] versionNumbers = Version.parseVersion(Version.version());
        String version = versionNumbers[0] + "." + versionNumbers[1];
        link.append(SYMMETRICDS_SF_NET_DOC).append(version).append("/javadoc/");
        Class<?> type = null;
        if (interfaceClasses != null) {
            for (Class<?> interfaceClass : interfaceClasses) {
                try {
                    // getMethod throws NoSuchMethodException when the interface lacks the method
                    // rather than returning null. Since the loop keeps going, a later matching
                    // interface overrides an earlier one.
                    if (interfaceClass.getMethod(method.getName(), method.getParameterTypes()) != null) {
                        type = interfaceClass;
                    }
                } catch (SecurityException | NoSuchMethodException e) {
                    // no method found for class interface
                }
            }
        }
        if (type == null) {
            type = method.getDeclaringClass();
        }
        // Nested class names use a dollar sign, which becomes a dot in the page name:
        // a.b.Outer$Inner gives a/b/Outer.Inner.html.
        link.append(type.getName().replaceAll("\\.", "/").replaceAll("\\$", "."));
        link.append(".html#");
        // The anchor lists fully qualified parameter type names separated by commas with no
        // spaces, for example foo(java.lang.String,int).
        link.append(method.getName()).append("(");
        Class<?>[] parameterTypes = method.getParameterTypes();
        int index = 0;
        int count = parameterTypes.length;
        for (Class<?> parameterType : parameterTypes) {
            link.append(parameterType.getName());
            if (++index < count) {
                link.append(",");
            }
        }
        link.append(")' target='_blank'>");
        link.append(method.getName());
        link.append("</a>");
    }

    /**
     * Produces a signature such as "public void name(Type arg, ...)", with only the public and
     * protected modifiers shown. Primitive return types are written as plain text, and object
     * return types are written as links.
     */
    private String getMethodDeclaration() {
        StringBuilder declaration = new StringBuilder();
        if (Modifier.isPublic(method.getModifiers())) {
            declaration.append("public ");
        } else if (Modifier.isProtected(method.getModifiers())) {
            declaration.append("protected ");
        }
        if (method.getReturnType().equals(void.class)) {
            declaration.append("void ");
        } else if (method.getReturnType().isPrimitive()) {
            declaration.append(method.getReturnType().toString()).append(" ");
        } else {
            appendJavadocLink(method.getReturnType(), declaration);
            declaration.append(" ");
        }
        appendMethodJavadoc(declaration);
        declaration.append("(");
        // Spring's reflection-based discoverer returns null when parameter names were not compiled
        // into the class. In that case only the parameter types are listed.
        String[] paramNames = discoverer.getParameterNames(method);
        Class<?>[] parameterTypes = method.getParameterTypes();
        int index = 0;
        int count = parameterTypes.length;
        for (Class<?> parameterType : parameterTypes) {
            appendJavadocLink(parameterType, declaration);
            if (paramNames != null && paramNames.length > index) {
                declaration.append(" ");
                declaration.append(paramNames[index]);
            }
            if (++index < count) {
                declaration.append(", ");
            }
        }
        declaration.append(")");
        return declaration.toString();
    }

    /**
     * Java-mode hook; a SimpleClassCompilerException thrown here is shown as editor markers, and
     * any other exception is shown as a message.
     */
    protected abstract void compile() throws Exception;

    /**
     * Number of lines that compiled source has ahead of the editor text, used by showErrors to
     * shift diagnostic line numbers back onto the editor.
     */
    protected abstract int countHeaderLines();

    @SuppressWarnings("resource")
    public void validate() {
        clearErrors();
        if (StringUtils.isNotBlank(editor.getValue())) {
            if (mode == Mode.JAVA) {
                try {
                    compile();
                    CommonUiUtils.notify("", "Valid Java code.", shortcutToggler);
                } catch (SimpleClassCompilerException e) {
                    showErrors(e);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        CommonUiUtils.notify("", message, shortcutToggler);
                    } else {
                        CommonUiUtils.notify("", "Invalid Java code.", shortcutToggler);
                    }
                }
            } else if (mode == Mode.BSH) {
                try {
                    // Wrapping the text in a method body lets the parser accept a script made of
                    // bare statements. Line() returns true at end of input, so the empty loop
                    // parses each statement in turn and stops there or at the first parse error.
                    Parser parser = new Parser(new StringReader("test() { " + getValue() + "}"));
                    while (!parser.Line()) {
                    }
                    CommonUiUtils.notify("", "Valid Bean Shell script.", shortcutToggler);
                } catch (Exception e) {
                    CommonUiUtils.notify("", e.getMessage(), shortcutToggler);
                }
            } else {
                try {
                    // Parses the text as one SQL statement. On failure the message comes from the
                    // exception's cause.
                    CCJSqlParserUtil.parse(getValue());
                    CommonUiUtils.notify("", "Valid SQL script.", shortcutToggler);
                } catch (JSQLParserException e) {
                    String message = e.getCause().getMessage();
                    if (message != null) {
                        CommonUiUtils.notify("", message, shortcutToggler);
                    } else {
                        CommonUiUtils.notify("", "Invalid SQL script.", shortcutToggler);
                    }
                }
            }
        }
    }

    public void clearErrors() {
        editor.removeAllMarkers();
    }

    /**
     * Only diagnostics of kind ERROR get a marker and a line in the notification; warnings and
     * notes are skipped. Without diagnostics, only the exception message is shown, and only when
     * it is not null.
     */
    public void showErrors(SimpleClassCompilerException e) {
        editor.removeAllMarkers();
        List<Diagnostic<? extends JavaFileObject>> errors = e.getDiagnostics();
        // highlight the active line only when there are no diagnostics to mark
        editor.setHighlightActiveLine(errors == null);
        if (errors != null) {
            String errorString = "";
            for (Diagnostic<? extends JavaFileObject> error : errors) {
                if (error.getKind() == Diagnostic.Kind.ERROR) {
                    int lineNumber = (int) error.getLineNumber() - countHeaderLines() - 2;
                    if (lineNumber <= 0) {
                        lineNumber = 0;
                    }
                    String value = getValue();
                    // Diagnostic columns start at 1, so subtracting one gives a 0-based column.
                    // The end column adds the diagnostic's length in characters (end position
                    // minus start position).
                    int columnStart = (int) error.getColumnNumber() - 1;
                    int columnEnd = columnStart + ((int) error.getEndPosition() - (int) error.getStartPosition());
                    if (value == null) {
                        columnStart = 0;
                    } else {
                        String[] lines = value.split("\n");
                        if (lines.length > lineNumber) {
                            if (lines[lineNumber].length() < columnStart) {
                                columnStart = 0;
                            }
                            // When the span runs past the line or is empty, the end moves to the
                            // next space after the start, or to the last index of the line if
                            // there is none. For example, in "int x = foo;" with start 8, there is
                            // no space after "foo;", so the end becomes 11.
                            if (lines[lineNumber].length() < columnEnd || columnStart == columnEnd) {
                                int offset = lines[lineNumber].substring(columnStart).indexOf(" ");
                                if (offset > 0) {
                                    columnEnd = columnStart + offset;
                                } else {
                                    columnEnd = lines[lineNumber].length() - 1;
                                }
                            }
                        } else {
                            columnStart = 0;
                            columnEnd = 0;
                        }
                    }
                    String message = error.getMessage(null);
                    String PREFIX = "string:///SimpleClassCompiler";
                    // Strips the compiler's source prefix, then everything up to the next colon
                    // (the path), then up to the following colon (the line number), leaving only
                    // the trimmed message text.
                    if (message != null && message.startsWith(PREFIX)) {
                        message = message.substring(PREFIX.length());
                        // Skip over the path next
                        message = message.substring(message.indexOf(":") + 1);
                        // Skip over the line number next
                        message = message.substring(message.indexOf(":") + 1).trim();
                    }
                    // The reported line and columns are the adjusted values also used for the
                    // marker, not the compiler's raw numbers.
                    errorString = errorString + "Compile error detected at line " + lineNumber
                            + ", column " + columnStart + ", column end " + columnEnd
                            + ", message: " + message + "\n";
                    editor.addMarkerAtSelection(lineNumber, columnStart, lineNumber, columnEnd, AceMarkerColor.red);
                }
            }
            CommonUiUtils.notify("", errorString, shortcutToggler);
        } else if (e.getMessage() != null) {
            CommonUiUtils.notify("", e.getMessage(), shortcutToggler);
        }
    }

    /**
     * JAVA is the default; validate treats any mode other than JAVA and BSH as SQL.
     */
    public enum Mode {
        BSH, JAVA, SQL,
    }

}
