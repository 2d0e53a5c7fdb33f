/*
 * Types of a use in SSA form. A LocationUse wraps a variable access or a field access and exposes
 * it as a location, and Phi wraps a phi function. Every constructor rejects null with a
 * NullPointerException, so the getters never return null.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;

/**
 * A usage of a location/variable.
 *
 */
public abstract class SSAUse {

    public abstract static class LocationUse extends SSAUse {

        /**
         * Private, so only classes nested in SSAUse can extend LocationUse.
         */
        private LocationUse() {
        }

        /**
         * Returns the location that was used.
         *
         * @return the used location
         */
        public abstract IRLocation getLocation();
    }

    public static final class VarAccess extends LocationUse {

        protected final IRVarAccess access;

        public VarAccess(IRVarAccess access) {
            if (access == null) {
                throw new NullPointerException();
            }
            this.access = access;
        }

        public IRVarAccess getAccess() {
            return access;
        }

        @Override
        public IRLocation getLocation() {
            return access;
        }
    }

    public static final class FieldAccess extends LocationUse {

        protected final IRFieldAccess access;

        public FieldAccess(IRFieldAccess access) {
            if (access == null) {
                throw new NullPointerException();
            }
            this.access = access;
        }

        public IRFieldAccess getAccess() {
            return access;
        }

        @Override
        public IRLocation getLocation() {
            return access;
        }
    }

    /**
     * Extends SSAUse directly, so it has no getLocation; callers reach the phi through getPhi.
     */
    public static final class Phi extends SSAUse {

        protected final SSAPhi phi;

        public Phi(SSAPhi phi) {
            if (phi == null) {
                throw new NullPointerException();
            }
            this.phi = phi;
        }

        public SSAPhi getPhi() {
            return phi;
        }
    }
}
