/*
 * Stand-in for the platform's base Ant task (com.comnitel.ant), which is not available:
 * a plain Ant Task that the product's tasks extend.
 */
package com.comnitel.ant;

import org.apache.tools.ant.Task;

public abstract class CTTask extends Task {
}
