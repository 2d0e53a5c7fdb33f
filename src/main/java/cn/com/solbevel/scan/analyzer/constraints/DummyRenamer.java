/*
 * Concrete renamer with AbstractRenamer's defaults: renames nothing, only records exclusions.
 */
package cn.com.solbevel.scan.analyzer.constraints;

public class DummyRenamer extends AbstractRenamer { }
