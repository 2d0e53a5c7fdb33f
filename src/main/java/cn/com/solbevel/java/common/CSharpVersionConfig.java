/*
 * Holds two process-wide static lists of strings, both filled in static blocks when the class is
 * first loaded. The first names rule sets, mostly j2ee and javaee ones, and has no setter. The
 * second holds nine rule id strings and can be swapped out whole through a setter. Callers get the
 * live lists, so a change one caller makes is seen by every other.
 */
package cn.com.solbevel.java.common;

import java.util.ArrayList;
import java.util.List;

public class CSharpVersionConfig {

    /**
     * 非企业级规则集规则
     */
    private static List<String> notjavaeeRuleSetNameList = new ArrayList<String>();

    /**
     * Returns the same mutable ArrayList each time; adding or removing through it changes the
     * shared list for the whole process.
     */
    public static List<String> getNotjavaeeRuleSetNameList() {
        return notjavaeeRuleSetNameList;
    }

    static {

        // This block comes after the field initializer, and static initializers run in textual
        // order, so the list already exists here; moved above the field, the getter would return
        // null and the first add would fail class initialization with a NullPointerException.
        getNotjavaeeRuleSetNameList().add("file_disclosure_j2ee");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_cookies_disabled");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_debug_information");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_direct_jsp_access");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_duplicate_security_role");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_duplicate_servlet_mapping");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_excessive_servlet_mappings");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_excessive_session_timeout");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_incomplete_error_handling___throwable");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_insecure_transport");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_insufficient_session_id_length");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_invalid_servlet_name");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_missing_data_transport_constraint");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_missing_error_handling");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_missing_filter_definition");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_missing_security_role");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_missing_servlet_mapping");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_weak_access_permissions");
        getNotjavaeeRuleSetNameList().add("j2ee_misconfiguration_unsafe_bean_declaration");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_non_serializable_object_stored_in_session");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_sockets");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_getconnection");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_insufficient_session_expiration");
        getNotjavaeeRuleSetNameList().add("javaee_input_password_plaintext");
        getNotjavaeeRuleSetNameList().add("javaee_unsafe_get_requests");
        getNotjavaeeRuleSetNameList().add("call_system_exit__or_runtime_exit_");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_threads");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_leftover_debug_code");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_system_exit");
        getNotjavaeeRuleSetNameList().add("javaee_frees_the_resource_using_deleteonexit");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_non_serializable_object_stored_in_session");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_threads");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_leftover_debug_code");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_system_exit");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_insufficient_session_expiration");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_system_exit");
        getNotjavaeeRuleSetNameList().add("j2ee_bad_practices_leftover_debug_code");

    }

    /**
     * 前端扫描
     */
    private static List<String> htmlScanRuleIdList = new ArrayList<String>();

    static {
        // The field is declared just above this block, so it already holds an empty list here; the
        // ids are appended in the order their trailing indexes show, so get(0) returns the first
        // one.
        getHtmlScanRuleIdList().add("27096D82-C31A-4B5A-929F-4243A6378A77");//0
        getHtmlScanRuleIdList().add("1D304877-DACE-4A26-94FA-7E90900762A3");//1
        getHtmlScanRuleIdList().add("3B56BE95-0FD3-4C24-9D8F-F3A37849F895");//2
        getHtmlScanRuleIdList().add("025F40C4-A242-4E28-8183-917299C7686B");//3
        getHtmlScanRuleIdList().add("D449CE4C-6553-4E0D-BF08-4D37B0FB5D25");//4
        getHtmlScanRuleIdList().add("1C1A1D5D-93B8-46B9-B25B-CBE6F896DFDA");//5
        getHtmlScanRuleIdList().add("F5553FB9-E24D-4997-B6DA-7CA0D82D0E3E");//6
        getHtmlScanRuleIdList().add("7912EFF9-1DB4-4620-BD00-4AE5DA3D5D25");//7
        getHtmlScanRuleIdList().add("F61877E4-5980-47B1-AE5D-EB86ABFA4E68");//8
    }

    /**
     * Returns whichever list was last set, or the nine defaults if the setter was never called; it
     * returns null if null was set.
     */
    public static List<String> getHtmlScanRuleIdList() {
        return htmlScanRuleIdList;
    }

    /**
     * Replaces the reference outright rather than copying or merging, so the default ids are
     * dropped unless the new list contains them, and later edits to the passed list show through
     * the getter.
     */
    public static void setHtmlScanRuleIdList(List<String> htmlScanRuleIdList) {
        CSharpVersionConfig.htmlScanRuleIdList = htmlScanRuleIdList;
    }
}
