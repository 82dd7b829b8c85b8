/*
 * Plain holder for one installation's settings from the General table. Values go in through
 * setters, and only the password, main port, main URL, node server choice and the
 * module-configuration password flag can be read back.
 */
package com.tallelix.aeroflow.utils.dbentities;

/**
 * The installation row of the General table, as DataBaseHelper.getGeneral maps it.
 */
public class General {

    /**
     * A long, so that the full SQLite row id fits.
     */
    private long id;
    private String instalationDate;
    private int instalationIdA;
    private int instalationIdB;
    private int instalationIdU;
    private String instalationPassword;
    private int mainPort;
    private String mainUrl;
    private int nodeServerToUse;
    private String mainGateway;
    private String mainMask;
    /**
     * The four programs…SyncId fields hold the General columns that
     * ProgDaySelection.moveSyncCounter raises by one for each saved day, going from 253 back to 0.
     * programsCargasSyncId belongs to CARGAS_CODE (type 200), and the other three belong to
     * CLIMATIZACION_CODE, ILUMINACION_CODE and PERSIANAS_CODE.
     */
    private int programsCargasSyncId;
    private int programsClimaSyncId;
    private int programsLucesSyncId;
    private int programsPersianasSyncId;
    /**
     * The notification and password-request settings are kept as the raw int column values and are
     * not turned into booleans here.
     */
    private int pushNotificationsActive;
    private int requestPasswdInConfiguration;
    private int requestPasswdInModuleConf;
    private int requestPasswdInSceneConf;
    private int requestPasswdInSecurityActivation;
    private int requestPasswdInSensorConf;
    private int smsNotificationsActive;
    private int synchronizationId;

    public void setId(long id) {
        this.id = id;
    }

    public void setInstalationDate(String instalationDate) {
        this.instalationDate = instalationDate;
    }

    public void setInstalationIdA(int instalationIdA) {
        this.instalationIdA = instalationIdA;
    }

    public void setInstalationIdB(int instalationIdB) {
        this.instalationIdB = instalationIdB;
    }

    public void setInstalationIdU(int instalationIdU) {
        this.instalationIdU = instalationIdU;
    }

    /**
     * Returns the stored text unchanged, as the setter received it.
     */
    public String getInstalationPassword() {
        return instalationPassword;
    }

    public void setInstalationPassword(String instalationPassword) {
        this.instalationPassword = instalationPassword;
    }

    public int getMainPort() {
        return mainPort;
    }

    public void setMainPort(int mainPort) {
        this.mainPort = mainPort;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public int getNodeServerToUse() {
        return nodeServerToUse;
    }

    public void setNodeServerToUse(int nodeServerToUse) {
        this.nodeServerToUse = nodeServerToUse;
    }

    public void setMainGateway(String mainGateway) {
        this.mainGateway = mainGateway;
    }

    public void setMainMask(String mainMask) {
        this.mainMask = mainMask;
    }

    public void setProgramsCargasSyncId(int programsCargasSyncId) {
        this.programsCargasSyncId = programsCargasSyncId;
    }

    public void setProgramsClimaSyncId(int programsClimaSyncId) {
        this.programsClimaSyncId = programsClimaSyncId;
    }

    public void setProgramsLucesSyncId(int programsLucesSyncId) {
        this.programsLucesSyncId = programsLucesSyncId;
    }

    public void setProgramsPersianasSyncId(int programsPersianasSyncId) {
        this.programsPersianasSyncId = programsPersianasSyncId;
    }

    public void setPushNotificationsActive(int pushNotificationsActive) {
        this.pushNotificationsActive = pushNotificationsActive;
    }

    public void setRequestPasswdInConfiguration(int requestPasswdInConfiguration) {
        this.requestPasswdInConfiguration = requestPasswdInConfiguration;
    }

    /**
     * Returns the raw int, so callers decide which values mean a password is requested.
     */
    public int getRequestPasswdInModuleConf() {
        return requestPasswdInModuleConf;
    }

    public void setRequestPasswdInModuleConf(int requestPasswdInModuleConf) {
        this.requestPasswdInModuleConf = requestPasswdInModuleConf;
    }

    public void setRequestPasswdInSceneConf(int requestPasswdInSceneConf) {
        this.requestPasswdInSceneConf = requestPasswdInSceneConf;
    }

    public void setRequestPasswdInSecurityActivation(int requestPasswdInSecurityActivation) {
        this.requestPasswdInSecurityActivation = requestPasswdInSecurityActivation;
    }

    public void setRequestPasswdInSensorConf(int requestPasswdInSensorConf) {
        this.requestPasswdInSensorConf = requestPasswdInSensorConf;
    }

    public void setSmsNotificationsActive(int smsNotificationsActive) {
        this.smsNotificationsActive = smsNotificationsActive;
    }

    public void setSynchronizationId(int synchronizationId) {
        this.synchronizationId = synchronizationId;
    }
}
