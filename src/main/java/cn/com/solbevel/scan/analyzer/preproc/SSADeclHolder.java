package cn.com.solbevel.scan.analyzer.preproc;

/**
 * Empty marker type through which SSAPhi returns either a variable declaration or a phi key.
 */
public interface SSADeclHolder {

}
