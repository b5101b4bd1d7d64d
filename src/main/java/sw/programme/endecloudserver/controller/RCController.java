/*
 * Serves the browser page for a remote-control session. An admin or manager opens
 * /rc/{token}/{checksum}. The token must equal the one held by CLRemoteControlService, and the
 * checksum must equal the one RCDataManager derives from that token. On success the "rc" view gets
 * a JSON string of connection and screen settings, and the service is flagged so the same URL is
 * refused afterwards. Any failure is logged and renders "rc-error" with a generic message.
 */
package sw.programme.endecloudserver.controller;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.RCDataManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.service.CLRemoteControlService;
import sw.programme.endecloudserver.type.DeviceModel;

@Controller
public class RCController {

    private static final String INVALID_REQUEST_STR = "Invalid request";

    private final Logger logger = LoggerFactory.getLogger(RCController.class);

    /**
     * Obtained through getInstance instead of Spring injection.
     */
    private final RCDataManager rcDataManager = RCDataManager.getInstance();

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    @Autowired
    private CLRemoteControlService clRemoteControlService;

    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @GetMapping("/rc/{token}/{checksum}")
    public String prepareRC(@PathVariable String token, @PathVariable String checksum, Model model) {
        try {
            if (token == null || token.isEmpty() || checksum == null || checksum.isEmpty()) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            String rcToken = clRemoteControlService.getRcToken();
            if (rcToken == null || rcToken.isEmpty()) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            if (!token.equals(rcToken)) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            String rcChecksum = rcDataManager.generateRCChecksum(rcToken);
            if (!checksum.equals(rcChecksum)) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            // A URL that has already succeeded once is refused until something clears the flag on
            // the service.
            if (clRemoteControlService.isRcBrowserUrlUsed()) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            Device device = clRemoteControlService.getDevice();
            if (device == null) {
                throw new Exception(INVALID_REQUEST_STR);
            }

            // The model string is mapped to a DeviceModel for its screen size and navigation-bar
            // flag. Models that map to UNKNOWN are refused.
            DeviceModel deviceModel = DeviceModel.getDeviceModel(device.getModel());
            if (deviceModel == DeviceModel.UNKNOWN) {
                throw new Exception("Device not supported");
            }

            // Holds the server address, the remote-control WebSocket port, the echoed token and
            // checksum, the device screen width and height, and whether the navigation bar is
            // shown.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("h", customServerConfiguration.getServerAddress());
            jsonObject.put("p", GeneralDefines.RC_WS_PORT);
            jsonObject.put("t", token);
            jsonObject.put("s", checksum);
            jsonObject.put("dw", deviceModel.getScreenWidth());
            jsonObject.put("dh", deviceModel.getScreenHeight());
            jsonObject.put("nb", deviceModel.isNavShown());

            model.addAttribute("rci", jsonObject.toString());
            // Set only after the view data is complete, so an attempt that fails earlier leaves
            // the URL usable.
            clRemoteControlService.setRcBrowserUrlUsed(true);

            return "rc";
        } catch (Exception e) {
            // Only the exception's string form is logged, without a stack trace.
            logger.error(e.toString());
            model.addAttribute("errorMsg", "Something went wrong! Please try again.");
        }

        return "rc-error";
    }
}
