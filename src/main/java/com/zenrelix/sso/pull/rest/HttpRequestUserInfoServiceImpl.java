/*
 * Pushes local user changes to the remote REST endpoints configured in PullConfigureProperties
 * when that mode is enabled. The constructor keeps the appId and turns the bean's userName into a
 * Base64 credential. syncUserInfo then maps the caller's user map to the remote field names via
 * parse, adds the tenant, and picks the endpoint and HTTP verb from the method constant. Every
 * request sends appId as a query parameter and the credential string built from credentialType.
 */
package com.zenrelix.sso.pull.rest;

import com.zenrelix.common.connector.HttpRequestUserInfoService;
import com.zenrelix.common.util.DateUtil;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.wxutil.HttpUtil;
import com.zenrelix.sso.pull.PullConfigureProperties;
import com.zenrelix.sso.pull.model.UserInfo;
import com.zenrelix.sso.pull.rest.util.RequestMethodConstant;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Base64Util;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HttpRequestUserInfoServiceImpl implements HttpRequestUserInfoService {

    @Autowired
    private PullConfigureProperties pullConfigureProperties;

    private String appId;

    /**
     * Changes the shared properties bean: afterwards any reader of getUserName sees the encoded
     * credential, and running this again on the same bean would encode the already-encoded value.
     */
    public HttpRequestUserInfoServiceImpl(PullConfigureProperties pullConfigureProperties) {
        // the configured user name doubles as appId; userName then holds the Base64 "user:password" credential
        appId = pullConfigureProperties.getUserName();
        pullConfigureProperties.setUserName(Base64Util.encode(pullConfigureProperties.getUserName() + ":" + pullConfigureProperties.getPassword()));
        this.pullConfigureProperties = pullConfigureProperties;
    }

    @Override
    public void syncUserInfo(Map<String, Object> userEntity, String method, String tenantId) {
        // getEnabled returns a Boolean that is unboxed here; it defaults to false, so nothing is
        // sent unless the property is set.
        if (pullConfigureProperties.getEnabled()) {
            Map<String, Object> map = parse(userEntity);
            // A null or empty tenant falls back to "1"; e.g. tenantId "" sends instId "1".
            tenantId = tenantId != null && tenantId.length() > 0 ? tenantId : "1";
            map.put("instId", tenantId);

            // Only the four known method constants send a request; any other value returns without
            // contacting the server. Create and password change both use POST, each to its own
            // address.
            if (RequestMethodConstant.CREATE.equals(method)) {
                // The first array element joins credentialType and the encoded credential with a
                // space, e.g. "Basic " plus Base64 of user:password when credentialType is Basic.
                HttpUtil.httpRequest(pullConfigureProperties.getCreateRestAddress() +
                        "?appId=" +
                        appId, "POST", JsonUtil.getObjectToString(map), new String[]{
                        pullConfigureProperties.getCredentialType() + " " + pullConfigureProperties.getUserName(),
                        null});
            }
            else if (RequestMethodConstant.REPLACE.equals(method)) {
                HttpUtil.httpRequest(pullConfigureProperties.getReplaceRestAddress() +
                        "?appId=" +
                        appId, "PUT", JsonUtil.getObjectToString(map), new String[]{
                        pullConfigureProperties.getCredentialType() + " " + pullConfigureProperties.getUserName(),
                        null});
            }
            else if (RequestMethodConstant.DELETE.equals(method)) {
                HttpUtil.httpRequest(pullConfigureProperties.getDeleteRestAddress() +
                        "?appId=" +
                        appId, "DELETE", JsonUtil.getObjectToString(map), new String[]{
                        pullConfigureProperties.getCredentialType() + " " + pullConfigureProperties.getUserName(),
                        null});
            }
            else if (RequestMethodConstant.CHANGE.equals(method)) {
                HttpUtil.httpRequest(pullConfigureProperties.getChangePasswordRestAddress() +
                        "?appId=" +
                        appId, "POST", JsonUtil.getObjectToString(map), new String[]{
                        pullConfigureProperties.getCredentialType() + " " + pullConfigureProperties.getUserName(),
                        null});
            }
        }
    }

    /**
     * Renames local keys to the remote field names and converts values; an absent key maps to
     * null, except gender, whose toString throws when the key is missing.
     */
    private Map<String, Object> parse(Map<String, Object> userEntity) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("username", userEntity.get("account"));
        map.put("password", userEntity.get("password"));
        map.put("mobile", userEntity.get("mobilePhone"));
        map.put("email", userEntity.get("email"));
        // Gender code "1" becomes 2; any other value becomes 1.
        map.put("gender", Objects.equals("1", userEntity.get("gender").toString()) ? 2 : 1);
        map.put("createdBy", userEntity.get("creatorUserId"));
        map.put("createdDate", parseDate(userEntity.get("creatorTime")));
        map.put("modifiedBy", userEntity.get("lastModifyUserId"));
        map.put("modifiedDate", parseDate(userEntity.get("lastModifyTime")));
        map.put("displayName", userEntity.get("realName"));
        map.put("loginCount", userEntity.get("logSuccessCount"));
        map.put("badPasswordCount", userEntity.get("logErrorCount"));
        map.put("lastLoginIp", userEntity.get("lastLogIp"));
        map.put("lastLoginTime", parseDate(userEntity.get("lastLogTime")));
        // An enabledMark of 1 maps to status 1; any other number, e.g. 0, or a missing mark maps
        // to 4. A non-numeric mark throws NumberFormatException.
        map.put("status", userEntity.get("enabledMark") != null ? Long.parseLong(String.valueOf(userEntity.get("enabledMark"))) == 1 ? 1 : 4 : 4);
        return map;
    }

    /**
     * Treats the value as epoch milliseconds and formats it with DateUtil; null stays null, and
     * non-numeric text throws.
     */
    private String parseDate(Object date) {
        if (date != null) {
            return DateUtil.dateFormat(new Date(Long.parseLong(date.toString())));
        }
        return null;
    }

    /**
     * Fills the given UserInfo in place and returns it. Concatenation turns an absent key into the
     * text "null", but the creator and modifier fields stay null. Gender is parsed as-is, without
     * the remapping the other overload applies, and instId comes from account.
     */
    private UserInfo parse(Map<String, Object> userEntity, UserInfo userInfo) {
        userInfo.setId("" + userEntity.get("id"));
        userInfo.setUsername("" + userEntity.get("account"));
        userInfo.setPassword("" + userEntity.get("password"));
        userInfo.setMobile("" + userEntity.get("mobilePhone"));
        userInfo.setEmail("" + userEntity.get("email"));
        userInfo.setGender(Integer.parseInt("" + userEntity.get("gender")));
        userInfo.setCreatedBy(userEntity.get("creatorUserId") != null ? "" + userEntity.get("creatorUserId") : null);
        userInfo.setCreatedDate(userEntity.get("creatorTime") != null ? "" + userEntity.get("creatorTime") : null);
        userInfo.setModifiedBy(userEntity.get("lastModifyUserId") != null ? "" + userEntity.get("lastModifyUserId") : null);
        userInfo.setModifiedDate(userEntity.get("lastModifyTime") != null ? "" + userEntity.get("lastModifyTime") : null);
        userInfo.setNickName("" + userEntity.get("realName"));
        userInfo.setInstId("" + userEntity.get("account"));
        userInfo.setManagerId("" + userEntity.get("managerId"));
        userInfo.setDepartmentId("" + userEntity.get("organizeId"));
        // Counts are set only when present and non-empty, so otherwise the UserInfo keeps its
        // prior value; non-numeric text throws.
        if (userEntity.get("logSuccessCount") != null && ("" + userEntity.get("logSuccessCount")).length() > 0) {
            userInfo.setLoginCount(Integer.valueOf("" + userEntity.get("logSuccessCount")));
        }
        if (userEntity.get("logErrorCount") != null && ("" + userEntity.get("logErrorCount")).length() > 0) {
            userInfo.setBadPasswordCount(Integer.valueOf("" + userEntity.get("logErrorCount")));
        }
        userInfo.setLastLoginIp("" + userEntity.get("lastLogIp"));
        // lastLogTime is copied raw, not formatted as in the map overload.
        userInfo.setLastLoginTime("" + userEntity.get("lastLogTime"));
        return userInfo;
    }
}
