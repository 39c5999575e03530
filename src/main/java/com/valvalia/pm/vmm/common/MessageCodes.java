/*
 * Integer message codes grouped by area; callers hand a code and its arguments to the logger's
 * localise method, as GomletUpgradeException does, to get the message text. The class only holds
 * values: the lookup from code to text lives with the logger, so a code added here needs matching
 * text there before it reads well. Values are spread over several ranges with gaps, and
 * declaration order does not follow numeric order, so check every block before picking a new
 * number.
 */
package com.valvalia.pm.vmm.common;

/**
 * Aggregate all the message codes to be used.
 */
public class MessageCodes {
    /**
     * 0 is also the default messageCode of a GomletUpgradeException built from a plain message and
     * cause, so a code of 0 cannot tell WARNING apart from no code at all.
     */
    public static int WARNING = 0;
    public static int ALL_MODULES_APPLIED = 4;
    public static int INSTALL_FAILED = 5;
    public static int NO_MODULES_APPLIED = 6;
    public static int COULD_NOT_INSTALL = 7;
    /**
     * The general codes jump from 7 to 38 and then to 42; no constant here uses the numbers in
     * between.
     */
    public static int RUN_DICTIONARY_FAILED = 38;

    /**
     * The database and model-check codes run without a break from 42 to 53; 54 to 56 are unused
     * before the tech pack lifecycle codes start at 57.
     */
    public static int SQL_EXCEPTION_CODE = 42;
    public static int SQL_NOT_FOUND_CODE = 43;
    public static int NO_PRIMARY_KEY_CODE = 44;
    public static int NO_FROZEN_COLUMNS_CODE = 45;
    public static int TABLE_NAME_TOO_LONG_CODE = 46;
    public static int NO_TABLE_COLUMNS_CODE = 47;
    public static int CANNOT_COMPUTE_PK_CODE = 48;
    public static int NULL_UUID_CODE = 49;
    public static int DUPLICATE_FIELD_CODE = 50;
    public static int VERIFY_FAILED_NO_SIGNATURE_FILE = 51;
    public static int VERIFY_FAILED_CORRUPTED_FILE = 52;
    public static int UNINSTALL_FAILED_REASON_DEPENDENCY = 53;

    /**
     * The tech pack lifecycle codes from 57 to 107 are split by blank lines into small groups but
     * form one unbroken run of numbers.
     */
    public static int UNINSTALL_TECHPACK_INFO = 57;
    public static int PATCH_TECHPACK_STARTED = 58;
    public static int PATCH_TECHPACK_INFO = 59;
    public static int CUSTOMIZATION_TECHPACK_STARTED = 60;
    public static int CUSTOMIZATION_TECHPACK_INFO = 61;
    public static int DELETE_TACHPACK_STARTED = 62;
    public static int DELETE_TECHPACK_INFO = 63;
    public static int REQUEST_IMPACTED_UDC_LIST = 64;

    public static int INSTALL_TECHPACK_MODULEINSTALL_EXCEPTION = 65;
    public static int INSTALL_TECHPACK_PROCESSINGMODULE_EXCEPTION = 66;

    public static int INSTALL_TECHPACK_EXCEPTION = 67;
    public static int AUDITLOG_INSERT_ERROR = 68;
    public static int UNINSTALL_TECHPACK_FAILED = 69;
    public static int PATCH_TECHPACK_FAILED = 70;
    public static int CUSTOMIZATION_TECHPACK_FAILED = 71;
    public static int DELETE_TECHPACK_FAILED = 72;
    public static int INSTALL_TECHPACK_FAILED = 73;

    public static int INSTALL_TECHPACK_STARTED = 74;
    public static int INSTALL_TECHPACK_INFO = 75;
    public static int UNINSTALL_TECHPACK_STARTED = 76;

    public static int TECHPACK_ENTITIES_PATCHED = 77;
    public static int TECHPACK_ENTITIES_CUSTOMIZED = 78;
    public static int TECHPACK_ENTITIES_CUSTOMIZED_NONE = 79;
    public static int LOADMAP_FILES_MISSING = 80;

    public static int INDEX_ALREADY_EXISTS = 81;
    public static int USING_DEFAULT_TABLESPACE_SETTINGS = 82;
    public static int USING_CUSTOM_TABLESPACE_SETTINGS = 83;

    public static int TABLESPACE_PROPS_DOES_NOT_EXIST = 84;
    public static int TABLESPACE_PROPS_IS_NOT_READABLE = 85;
    public static int PROMPT_CONTINUE_WITH_DEFAULT_TABLESPACE_SETTINGS = 86;
    public static int TABLESPACE_PROPS_SYNTAX_ERROR = 87;
    public static int TABLESPACE_PROPS_FILE_READ_ERROR = 88;
    public static int CREATING_TABLE_IN_DEFAULT_TABLESPACE = 89;
    public static int CREATING_TABLE_IN_USER_DEFINED_TABLESPACE = 90;

    /**
     * Interrupted variants sit apart from their started and failed codes, for example
     * INSTALL_TECHPACK_STARTED is 74 while INSTALL_TECHPACK_INTERRUPTED is 91, so search by name
     * rather than by neighbouring value.
     */
    public static int INSTALL_TECHPACK_INTERRUPTED = 91;
    public static int SINGLE_MODULE_APPLIED = 92;
    public static int MULTIPLE_MODULES_APPLIED = 93;
    public static int CLEANUP_FAILED_ON_TERM = 94;
    public static int UNINSTALL_TECHPACK_INTERRUPTED = 95;
    public static int PATCH_TECHPACK_INTERRUPTED = 96;
    public static int DELETE_TECHPACK_INTERRUPTED = 97;

    public static int UNABLE_TO_ACQUIRE_LOCK = 98;
    public static int ERROR_ACQUIRING_LOCK = 99;

    public static int PRIMARY_KEY_MODIFIED = 100;
    public static int TABLE_RE_CREATED = 101;
    public static int TABLE_BACKED_UP = 102;
    public static int PRIMARY_KEY_MODIFIED_TABLE_BACKED_UP = 103;

    public static int DATA_MIGRATION_REQUIRED = 104;

    public static int TECHPACK_HAS_BEEN_PATCHED = 105;
    public static int PROMPT_CONTINUE_WITH_UNINSTALL = 106;
    public static int UNINSTALLING_TECHPACK = 107;
    /**
     * Numbering skips from 107 to 150 to 152 here; the NC field aggregation codes declared below
     * take 108 to 122, which fall between them numerically.
     */
    public static int TABLESPACE_CHECK = 150;
    public static int INVALID_TP_VERSION_STRING = 151;

    public static int UNABLE_TO_RETRIEVE_TECHPACK_ID = 152;

    /**
     Codes for NC field aggregation
     */
    public static int NC_FIELD_AGG_DEFS_FILE_NOT_READABLE = 108;
    public static int NC_FIELD_AGG_DEFS_PROPS_SYNTAX_ERROR = 109;
    public static int NC_FIELD_AGG_DEFS_REG_EX_SYNTAX_ERROR = 110;
    public static int NC_FIELD_AGG_DEFS_PROPS_FILE_READ_ERROR = 111;
    public static int NC_FIELD_AGG_DEFS_NO_MATCH_ERROR = 112;
    public static int NC_FIELD_AGG_DEFS_NOT_AVAILABLE = 113;
    public static int NC_FIELD_AGG_DEFS_MAPPING_SYNTAX_ERROR = 114;
    public static int NC_FIELD_AGG_DEFS_CONFIG_DATA_READ_ERROR = 115;

    public static int NC_FIELD_AGG_DEFS_UNKNOWN_AGGREGATOR_ERROR = 116;
    public static int NC_FIELD_AGG_DEFS_REQUIRED_BUT_NOT_AVAILABLE = 117;
    public static int NC_FIELD_TIME_AGGREGATION_INVALID = 118;
    /**
     * The reprovision codes continue the 108 to 122 run rather than joining the other lifecycle
     * codes, so the next unused number above them is 123.
     */
    public static int REPROVISION_TECHPACK_STARTED = 119;
    public static int REPROVISION_TECHPACK_INTERRUPTED = 120;
    public static int REPROVISION_TECHPACK_COMPLETED = 121;
    public static int REPROVISION_TECHPACK_FAILED = 122;


    //Gomlet codes
    public static int GOM_UPGRADE_ADDTRAFFIC = 500;
    /**
     * The Gomlet codes occupy every number from 500 to 544.
     */
    public static int GOM_UPGRADE_CLASHING = 501;
    /**
     * GOM_DEL_ENTITY takes 503 and the next line takes 502, the only pair in this block declared
     * out of numeric order.
     */
    public static int GOM_DEL_ENTITY = 503;
    public static int GOM_DEL_TABLE = 502;
    public static int GOM_CHANGE_ENTITY = 504;
    public static int GOM_CHANGE_TABLE = 505;
    public static int GOM_CHANGE_FIELD = 506;
    public static int GOM_CHANGE_MODINFO = 507;
    public static int GOM_REMOVE_DEP = 508;
    public static int GOM_REMOVE_ATTR = 509;
    public static int GOM_CHANGE_HIER = 510;
    /**
     * Most diff codes come in pairs where the plain code is odd and its NO_ partner is the next
     * even number, as with GOM_DIFF_NEWLINK 517 and GOM_DIFF_NO_NEWLINK 518.
     */
    public static int GOM_DIFF_DIFFATTR = 511;
    public static int GOM_DIFF_NO_DIFFATTR = 512;
    public static int GOM_DIFF_NEWATTR = 513;
    public static int GOM_DIFF_NO_NEWATTR = 514;
    public static int GOM_DIFF_REMATTR = 515;
    public static int GOM_DIFF_NO_REMATTR = 516;
    public static int GOM_DIFF_NEWLINK = 517;
    public static int GOM_DIFF_NO_NEWLINK = 518;
    public static int GOM_DIFF_REMLINK = 519;
    public static int GOM_DIFF_NO_REMLINK = 520;
    public static int GOM_DIFF_NEWENTITY = 521;
    public static int GOM_DIFF_NO_NEWENTITY = 522;
    public static int GOM_DIFF_REMENTITY = 523;
    public static int GOM_DIFF_NO_REMENTITY = 524;
    public static int GOM_DIFF_EXCEPTIONS = 525;
    public static int GOM_DIFF_NO_EXCEPTIONS = 526;
    /**
     * Codes from 527 to 539 mix check, dependency and column-extend codes; GOM_COL_EXTEND_EXECUTE
     * at 544 is the highest value in the class.
     */
    public static int GOM_CHECK_SUCC = 527;
    public static int GOM_CHECK_FAILED = 528;
    public static int GOM_UPGRADE_ATT = 529;
    public static int GOM_CHECK = 530;
    public static int GOM_DEP_BROKEN = 531;
    public static int GOM_NOT_CLASHING = 532;
    public static int GOM_NO_PRIMARY_KEY = 533;
    public static int GOM_DIFF_UPDATEDENTITIES = 534;
    public static int GOM_DIFF_NO_UPDATEDENTITIES = 535;
    public static int GOM_DIFF_CLASHING = 536;
    public static int GOM_DIFF_NO_CLASHING = 537;
    public static int GOM_NO_VERSION_INSTALLED = 538;
    public static int GOM_COL_EXTEND_FAILED = 539;
    public static int GOM_DIFF_NEWDEP = 540;
    public static int GOM_DIFF_NO_NEWDEP = 541;
    public static int GOM_DIFF_REMOVEDDEP = 542;
    public static int GOM_DIFF_NO_REMOVEDDEP = 543;

    public static int GOM_COL_EXTEND_EXECUTE = 544;

}
