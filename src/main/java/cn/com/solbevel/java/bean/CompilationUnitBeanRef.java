/*
 * Lazy handle to a file's syntax tree. It holds the tree through a Reference from
 * ReferenceFactory, and once that reference comes back empty it reads the tree again from the
 * cache by its IRFile key.
 */
package cn.com.solbevel.java.bean;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.scan.ir.util.memory.ReferenceFactory;
import cn.com.solbevel.scan.util.Ref;
import cn.com.solbevel.util.IRFile;

import java.lang.ref.Reference;

public class CompilationUnitBeanRef implements Ref<CompilationUnitBean> {

    private Reference<CompilationUnitBean> ref;

    private IRFile key;

    public CompilationUnitBeanRef(CompilationUnitBean compilationUnitBean,IRFile key){
        ref = ReferenceFactory.createReference(compilationUnitBean);
        this.key=key;
    };

    @Override
    public CompilationUnitBean get() {
        // Fast path: the tree is still held, so it is returned directly. With no key nothing can
        // be reloaded, so the result is null.
        CompilationUnitBean result=ref.get();
        if( result!=null) return result;
        if (key==null) return null;
        // The reloaded tree is not stored back into ref, so every call after the reference clears
        // reads the cache again.
        result=CacheManagerService.readAST(key);
        return result;
    }
}
