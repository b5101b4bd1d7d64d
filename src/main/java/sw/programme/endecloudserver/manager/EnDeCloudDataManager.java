/*
 * Serves device, profile and group lookups from the JDBC store for the rest of the server. Device
 * queries always hit the database and return null when no row matches. Profile and group-name
 * lookups go through computeIfAbsent on concurrent maps, so a found value is read once and then
 * served from memory; nothing in this class ever removes an entry. deviceTmpMap is public and
 * holds the live state of reporting devices under getDeviceKey keys. SessionManager clears an
 * entry's connected flag there on disconnect.
 */
package sw.programme.endecloudserver.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceCheck;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.FeatureCheck;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.FeatureSupport;

/**
 * Reads devices, profiles and device groups from the store. Profiles and group names are kept in
 * maps, and a miss reads the store.
 */
@Component
public class EnDeCloudDataManager {

    /**
     * A concurrent map, so it can be read and written from several threads at once.
     */
    public final Map<String, DeviceTmp> deviceTmpMap = new ConcurrentHashMap<>();

    private final Map<Integer, Profile> profileMap = new ConcurrentHashMap<>();
    private final Map<Integer, String> deviceGroupNameMap = new ConcurrentHashMap<>();

    /**
     * Maps one device row column by column. The status int becomes a DeviceStatus, and an unknown
     * value falls back to DISCONNECTED.
     */
    private final RowMapper<Device> deviceRowMapper = (rs, rowNum) -> new Device(rs.getInt("id"),
            rs.getString("serial_number"), rs.getString("model"), rs.getString("os_name"), rs.getString("os_version"),
            rs.getString("os_custom_build"), rs.getString("agent_version"), rs.getInt("battery_capacity"),
            rs.getInt("wifi_signal"), DeviceStatus.getDeviceStatus(rs.getInt("status")), rs.getInt("profile_id"),
            rs.getString("checksum"), rs.getLong("create_time_millis"), rs.getTimestamp("create_time"),
            rs.getTimestamp("update_time"), rs.getString("ip"), rs.getLong("feature_support"), rs.getString("alias"));

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public String getDeviceKey(String model, String serialNumber) {
        // Example: model RS51 and serial SN001 give "RS51:SN001"; every caller must build the key
        // this way to find the same DeviceTmp.
        return model + ":" + serialNumber;
    }

    public Device executeGetDevice(String model, String serialNumber) {
        // singleResult returns null when no row matches and throws
        // IncorrectResultSizeDataAccessException when more than one does.
        return DataAccessUtils.singleResult(jdbcTemplate.query(
                "SELECT * FROM device WHERE model = ? AND serial_number = ?", deviceRowMapper, model, serialNumber));
    }

    public Device executeGetDeviceById(int id) {
        return DataAccessUtils.singleResult(jdbcTemplate.query("SELECT * FROM device WHERE id = ?", deviceRowMapper, id));
    }

    public FeatureCheck getFeatureCheck(Device device) {
        // Masks the stored flag word down to the REMOTE_CONTROL and REMOTE_CONTROL_CLRC bits, so
        // no other feature bits reach the caller.
        return new FeatureCheck(device.getFeatureSupport() & (FeatureSupport.REMOTE_CONTROL | FeatureSupport.REMOTE_CONTROL_CLRC));
    }

    public DeviceCheck getDeviceCheck(Device device) {
        return new DeviceCheck(device.getProfileId(), device.getChecksum());
    }

    public Profile getProfileFromMap(int id) {
        // When no profile row exists, singleResult gives null. computeIfAbsent then stores
        // nothing, so the next call for that id queries again.
        return profileMap.computeIfAbsent(id, key -> DataAccessUtils.singleResult(jdbcTemplate.query(
                "SELECT name FROM profile WHERE id = ?", (rs, rowNum) -> new Profile(rs.getString("name")), key)));
    }

    public String getDeviceGroupNameFromMap(int deviceId) {
        // The inner join yields no row for a missing device or a device without a group. The
        // result is then null and, as with profiles, nothing is cached.
        return deviceGroupNameMap.computeIfAbsent(deviceId, key -> DataAccessUtils.singleResult(jdbcTemplate.queryForList(
                "SELECT g.name FROM device_group g JOIN device d ON d.group_id = g.id WHERE d.id = ?", String.class, key)));
    }
}
