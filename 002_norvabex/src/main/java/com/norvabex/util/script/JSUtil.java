/*
 * Declares a class-level logger and no other members.
 */
package com.norvabex.util.script;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

public class JSUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JSUtil.class);

}
