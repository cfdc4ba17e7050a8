/*
 * Shows a second-factor login dialog that checks a time-based one-time passcode for a console
 * user. When the user has no stored key, the constructor generates a new Base32 secret and shows
 * it as a QR code built from an otpauth URI. Otherwise it reuses the stored key. Pressing Login
 * runs the protected login check, which compares the typed digits with the code for the current
 * time, tracks failed attempts and saves the user. On success the dialog closes, hands the user to
 * the wrapped LoginListener and records a login event.
 */
package com.norsator.symmetric.console.ui.screen;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.eatthepath.otp.UncheckedNoSuchAlgorithmException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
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

public class LoginDialogOTP extends UIWindow implements LoginListener {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    private TextField otpCode;

    /**
     * Base32 text of the TOTP secret, either read from the user or freshly generated; a new key
     * lives only here until a correct code stores it on the user.
     */
    private String secretKey;

    /**
     * Outer listener that receives the user after a correct code; it is also handed to the
     * fallback LoginDialog.
     */
    private LoginListener loginListener;

    public LoginDialogOTP(LoginListener loginListener, ConsoleUser user, final IUIController controller) {
        super(controller, "Multifactor Login");
        this.loginListener = loginListener;
        setWidth("400px");
        setResizable(false);
        controller.setPageTitle("Multifactor Login");

        // Clears the page title once the dialog closes, undoing the title set just above.
        addOpenedChangeListener(new ComponentEventListener<OpenedChangeEvent>() {

            @Override
            public void onComponentEvent(OpenedChangeEvent event) {
                if (!event.isOpened()) {
                    controller.setPageTitle(null);
                }
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setClassName("dialog-content");
        layout.addAndExpand(new Span());

        // A null key means the user has not enrolled, so a fresh secret is made and shown as a QR
        // code; it is not stored on the user here, only after the first correct code in login.
        if (user.getOtpKey() == null) {
            String userId = user.getFirstName() + " " + user.getLastName();
            String companyName = "SymmetricDS";
            secretKey = generateSecretKey();
            String barCodeUrl = getGoogleAuthenticatorBarCode(secretKey, "User: " + userId, companyName);
            try {
                // Timestamp used only to give the served PNG a distinct file name; the lambda
                // captures it, so it is fixed when the dialog is built.
                long rand_int1 = System.currentTimeMillis();

                // The intersection cast makes the lambda serializable, so the handler can be
                // serialized with the component. The QR image is rendered to PNG bytes each time
                // the resource is requested, and an encoding failure returns HTTP 500 instead of
                // throwing.
                DownloadHandler downloadHandler = DownloadHandler.fromInputStream(
                        (InputStreamDownloadCallback & Serializable) event -> {
                            try {
                                BufferedImage image = createQRCode(barCodeUrl, 275, 275);
                                ByteArrayOutputStream imagebuffer = new ByteArrayOutputStream();

                                ImageIO.write(image, "png", imagebuffer);

                                byte[] imageBytes = imagebuffer.toByteArray();

                                return new DownloadResponse(
                                        new ByteArrayInputStream(imageBytes),
                                        "QRCode" + rand_int1 + ".png",
                                        null,
                                        imageBytes.length);
                            } catch (WriterException e) {
                                return DownloadResponse.error(HttpStatusCode.INTERNAL_SERVER_ERROR);
                            }
                        });
                Image qr = new Image(downloadHandler, "Scan this QR code");
                layout.add(qr);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, qr);
                super.close();
            } catch (Exception e) {
                // If building the image component fails, the error is only logged and the dialog
                // carries on with the passcode field but no QR code.
                log.error("Unable to generate QR code", e);
            }

        } else {
            secretKey = user.getOtpKey();
        }

        otpCode = new TextField(controller.getMessage("6-digit Passcode"));
        otpCode.setWidthFull();
        layout.add(otpCode);

        // The field value is read at click time, so whatever is typed when Login is pressed is
        // what gets checked.
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"),
                event -> login(otpCode.getValue(), user));

        // Replaces this dialog with the password dialog, passing on the same outer listener.
        Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, event -> {
            close();
            new LoginDialog(loginListener, controller).open();
        });

        getFooter().add(normalLoginButton, loginButton);
        addAndExpand(layout);
        setFocus();
    }

    public void setFocus() {
        otpCode.focus();
    }

    /**
     * Every path ends with userService.save(user), so failed-attempt counts, the disabled flag and
     * a newly verified key all persist. A disabled user is refused before any code is checked, and
     * an event is recorded when the node identity is known.
     */
    protected void login(String otpCode, ConsoleUser user) {
        IConsoleUserService userService = controller.getConsoleUserService();
        if (!user.isEnabled()) {
            CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.",
                    user.getUserId()));
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            if (identity != null) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Disabled",
                        identity.getNodeId(), identity.getNodeId(), null, null));
            }
        } else if (StringUtils.isNumeric(otpCode) && otpCode != null && !otpCode.equalsIgnoreCase("")) {
            // Reaching here needs a non-empty all-digit string. NumberUtils.toInt returns -1 when
            // parsing fails, for example on too many digits for an int, and -1 never equals a
            // generated code. Leading zeros drop out, so "012345" compares as 12345 and matches a
            // generated 12345.
            if (NumberUtils.toInt(otpCode, -1) == getTOTPCode(secretKey)) {
                close();
                // Storing the key here is what completes enrollment for a new user, and any
                // correct code resets the failure counter to zero.
                user.setOtpKey(secretKey);
                user.setFailedLoginAttempts(0);
                login(user, true);
            } else {
                // Failures only count for users who already have a stored key, so wrong codes
                // during first-time enrollment never lock the account.
                if (user.getOtpKey() != null) {
                    int maxFailedLoginAttempts = controller.getSymmetricEngine().getParameterService()
                            .getInt("console.password.failed.attempts", 0);
                    // A setting of 0 or less turns lockout off. With 3, the third consecutive
                    // wrong code disables the user, and the next attempt takes the disabled branch
                    // above.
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
        userService.save(user);
    }

    /**
     * 20 random bytes are 160 bits, which Base32 encodes as exactly 32 characters with no padding.
     */
    public static String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

    /**
     * Decodes the Base32 secret and asks the generator for the code at Instant.now(), using the
     * library's default time step and length. Only the current step is computed, and checked
     * exceptions are wrapped as RuntimeException.
     */
    public static int getTOTPCode(String secretKey) {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(secretKey);
        TimeBasedOneTimePasswordGenerator totp = null;
        try {
            totp = new TimeBasedOneTimePasswordGenerator();
        } catch (UncheckedNoSuchAlgorithmException e) {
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
     * Builds the otpauth URI that authenticator apps scan. URLEncoder turns spaces into '+', so
     * each part swaps them for %20. For example, issuer "X" with account "User: A B" gives the
     * label "X%3AUser%3A%20A%20B".
     */
    public static String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        try {
            return "otpauth://totp/"
                    + URLEncoder.encode(issuer + ":" + account, "UTF-8").replace("+", "%20")
                    + "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+", "%20")
                    + "&issuer=" + URLEncoder.encode(issuer, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The encoder takes width before height; the constructor passes 275 for both, so the result is
     * a square black-and-white image.
     */
    public static BufferedImage createQRCode(String barCodeData, int height, int width)
            throws WriterException, IOException {
        BitMatrix matrix = new MultiFormatWriter().encode(barCodeData,
                BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    /**
     * Forwards to the outer listener first, then records a login event and calls the service login
     * only when a node identity exists. The client address comes from VaadinSession.getCurrent(),
     * so this must run while a session is current.
     */
    @Override
    public void login(ConsoleUser user, boolean enableLogout) {
        loginListener.login(user, enableLogout);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        if (identity != null) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Login",
                    identity.getNodeId(), identity.getNodeId(), null, ip));
            controller.getConsoleUserService().login(user);
        }
        log.info("Login for " + user.getUserId() + " from " + ip);
    }

}
