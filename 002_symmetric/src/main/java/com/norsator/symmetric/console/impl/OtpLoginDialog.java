/*
 * Second-factor login dialog that checks a time-based one-time passcode. A user without a stored
 * key is enrolled: a new key is generated and shown as a QR code to scan, and it is saved only
 * after a correct code. Otherwise the user's stored key is used. A correct code stores the key,
 * resets failed attempts and forwards the login to the wrapped listener, which also records a
 * login event. A wrong code counts toward a lockout only for users who already have a key. The
 * user is saved after every submit.
 */
package com.norsator.symmetric.console.impl;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpLoginDialog extends BaseDialog implements LoginListener {
    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    private TextField otpField;
    /**
     * Base32 key that codes are checked against: either freshly generated for enrollment or the
     * user's stored key.
     */
    private String secretKey;
    /**
     * Receives the login once the code passes. This dialog is itself a LoginListener that wraps
     * it.
     */
    private LoginListener loginListener;

    
    public OtpLoginDialog(LoginListener loginListener, ConsoleUser user, ConsoleController controller) {
        super(controller, "Multifactor Login");
        this.loginListener = loginListener;
        setWidth("400px");
        setResizable(false);
        controller.setPageTitle("Multifactor Login");
        // Restores the default page title when the dialog is closed by any path.
        addOpenedChangeListener((event) -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        });
        VerticalLayout layout = new VerticalLayout();
        layout.setClassName("dialog-content");

        layout.addAndExpand(new Span());

        String userId = null;

        // Enrollment path. The new key is not written to the user here, so leaving without a
        // correct code means a different key is generated next time.
        if (user.getOtpKey() == null) {
            userId = user.getFirstName() + " " + user.getLastName();
            String companyName = "SymmetricDS";
    
            secretKey = generateOtpKey(); // Give the user something to scan on their phone
    
            // The label is issuer and account joined by a colon and encoded. For example,
            // "SymmetricDS:User: Test User" becomes "SymmetricDS%3AUser%3A%20Test%20User".
            final String barCodeUrl = buildOtpAuthUri(secretKey, "User: " + userId, companyName);
    
            // Timestamp keeps the resource name unique
            long rand_int1 = System.currentTimeMillis();
    
            try {
                // The PNG is rendered only when the browser fetches the resource, as a 275x275 QR
                // image of the URI.
                StreamResource resource = new StreamResource("QRCode" + rand_int1 + ".png", new InputStreamFactory() {
    
                    private static final long serialVersionUID = 1L;
    
                    @Override
                    public InputStream createInputStream() {
                        try {
                            BufferedImage image = createQrCodeImage(barCodeUrl, 275, 275);
                            ByteArrayOutputStream imagebuffer = new ByteArrayOutputStream();
                            ImageIO.write(image, "png", imagebuffer);
                            return new ByteArrayInputStream(imagebuffer.toByteArray());
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    
                Image qr = new Image(resource, "Scan this QR code");
                layout.add(qr);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, qr);
                super.close();
            } catch (Exception e) {
                log.error("Unable to generate QR code", e);
            }
        } else {
            // An enrolled user: no QR code is shown, only the passcode field.
            secretKey = user.getOtpKey();
        }

        otpField = new TextField(controller.getMessage("6-digit Passcode"));
        otpField.setWidthFull();
        layout.add(otpField);
        

        HorizontalLayout buttonLayout = new HorizontalLayout();
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"),
                (Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                    submitOtpCode(otpField.getValue(), user);  
        });
        
        // Reopens the password prompt with the original listener, not this dialog, so a later
        // login there skips this dialog's event recording.
        Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, (Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            close();
            LoginDialog loginDialog = new LoginDialog(loginListener, controller);
            loginDialog.open();
        });
        
        layout.add(buttonLayout);
        // The empty span pushes both buttons to the right edge.
        buttonLayout.addAndExpand(new Span());
        buttonLayout.add(normalLoginButton, loginButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, normalLoginButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, loginButton);
        addAndExpand(layout);  
        focusCodeField();

    }
    
    public void focusCodeField() {
        otpField.focus();
    }
    
    /**
     * Has three outcomes: disabled user, wrong or malformed code, or success. All of them fall
     * through to the save at the end.
     */
    protected void submitOtpCode(String otpCode, ConsoleUser user) {

        IConsoleUserService userService = controller.getConsoleUserService();
        // Checked before the code, so a disabled user cannot get in even with a correct code. Each
        // attempt records a "Console User Disabled" event when a node identity exists.
        if (!user.isEnabled()) {
            CommonUiUtils.notify(String.format(
                    "User '%s' has been disabled.  Please contact an admin to reset your password.", 
                    user.getUserId()));
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            if (identity != null) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Disabled",
                        identity.getNodeId(), identity.getNodeId(), null, null));
            }
        } else {
            // isNumeric accepts only digit strings, so "-1" or "12 34" get the format message
            // without counting as a failed attempt. Length is not checked.
            if (StringUtils.isNumeric(otpCode) && otpCode != null && !otpCode.equalsIgnoreCase("")) {
                // Compared as integers, so leading zeros don't matter: "012345" parses to 12345
                // and matches a generated code of 12345. Input too large for an int becomes -1,
                // which no code equals.
                if (NumberUtils.toInt(otpCode, -1) == currentOtpCode(secretKey)) {
                    this.close(); // close MFA dialog
                    // Storing the key only here means enrollment completes only when the user
                    // proves they scanned it.
                    user.setOtpKey(secretKey);
                    user.setFailedLoginAttempts(0);
                    // Goes through this class's onLogin, so the wrapped listener is notified and a
                    // login event is recorded.
                    this.onLogin(user, true); // perform successful login as the user has now passed the code check
                } else {
                    // Wrong codes during enrollment, while the user has no key, never count toward
                    // the lockout.
                    if (user.getOtpKey() != null) {
                        // With the default of 0, lockout is off. With a limit of 3, a user already
                        // at 2 failures reaches 3 here and is disabled, so the next submit hits
                        // the disabled branch.
                        int maxFailedLoginAttempts = controller.getSymmetricEngine().getParameterService().getInt("console.password.failed.attempts", 0);
                        if (maxFailedLoginAttempts > 0) {
                            int failedLoginAttempts = user.getFailedLoginAttempts() + 1;
                            user.setFailedLoginAttempts(failedLoginAttempts);
                            if (failedLoginAttempts >= maxFailedLoginAttempts) {
                                user.setEnabled(false);
                            }
                        }
                    }
                    CommonUiUtils.notify(String.format("Code incorrect"));  
                }
            } else {
                CommonUiUtils.notify(String.format("Enter 6-digit numeric code."));  
            }
        }
        // Persists failed-attempt counts, the enabled flag and a newly accepted key.
        userService.save(user);
    }
    
    /**
     * 20 random bytes are 160 bits. At 5 bits per Base32 character that makes exactly 32
     * characters with no padding.
     */
    public static String generateOtpKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

    /**
     * Uses the library's default time step and length for the current instant only. Codes from
     * earlier or later steps are not accepted, so clock drift on the phone shows up as "Code
     * incorrect".
     */
    public static int currentOtpCode(String secretKey) {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(secretKey);
        TimeBasedOneTimePasswordGenerator totp = null;
        try {
            totp = new TimeBasedOneTimePasswordGenerator();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        Instant now = Instant.now();
        try {
            SecretKey key = new SecretKeySpec(bytes, 0, bytes.length, "AES");
            return totp.generateOneTimePassword(key, now);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * URLEncoder turns spaces into '+' and a literal '+' into %2B. The replace therefore changes
     * only spaces, turning each into %20.
     */
    public static String buildOtpAuthUri(String secretKey, String account, String issuer) {
        try {
            return "otpauth://totp/"
                    + URLEncoder.encode(issuer + ":" + account, "UTF-8").replace("+", "%20")
                    + "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+", "%20")
                    + "&issuer=" + URLEncoder.encode(issuer, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes height before width, while encode expects width first; the call passes them in
     * encode's order.
     */
    public static BufferedImage createQrCodeImage(String barCodeData, int height, int width)
            throws WriterException, IOException {
        BitMatrix matrix = new MultiFormatWriter().encode(barCodeData, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
    
    /**
     * The listener is notified first. The login event and the user service's login happen only if
     * this node has an identity, while the log line is always written.
     */
    @Override
    public void onLogin(ConsoleUser user, boolean enableLogout) {
        loginListener.onLogin(user, enableLogout);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();       
        if (identity != null) {            
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                user.getUserId(), "Console User Login",
                identity.getNodeId(), identity.getNodeId(), null, ip));
            controller.getConsoleUserService().login(user);
        }
        log.info("Login for " + user.getUserId() + " from " + ip);
    }        
}
