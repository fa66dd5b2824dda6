/*
 * Three extra top-level names that point at existing CheckpointColors values.
 */
package com.renvanex.checkpoint.driver.ui.theme

val purple80 = CheckpointColors.green
val purpleGrey80 = CheckpointColors.textMuted
val pink80 = CheckpointColors.cyan
