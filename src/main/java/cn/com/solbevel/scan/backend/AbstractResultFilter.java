/*
 * Template for result filters: filter() passes the back end to init(), lets skip() cancel the run,
 * then removes in place each vulnerability for which isFiltered returns true.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;

import java.util.Set;

public abstract class AbstractResultFilter implements ResultFilter {
    @Override
    public final void filter(Set<Vulnerability> vulns, BackEnd backEnd) {
        // init runs before skip, so a subclass can base its skip decision on state read from the
        // back end; the passed set must support removeIf.
        init(backEnd);
        if (skip()) {
            return;
        }
        vulns.removeIf(this::isFiltered);
    }
    
    protected void init(BackEnd backEnd) {
        
    }
    
    protected boolean skip() {
        return false;
    }
    
    protected abstract boolean isFiltered(Vulnerability vuln);
    
}
