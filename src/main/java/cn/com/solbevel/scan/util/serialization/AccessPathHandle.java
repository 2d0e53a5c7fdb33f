/*
 * Stores an access path as its selector list and alias barrier position so it can be serialized,
 * then rebuilds it with AccessPath.mk from those two stored values.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.LinkedList;

final class AccessPathHandle extends Handle<AccessPath>
{
    private final LinkedList<AccessPath.Selector> path;
    private final int aliasBarrierPos;

    AccessPathHandle(AccessPath ap)
    {
        this.path=ap.getPath();
        this.aliasBarrierPos=ap.getAliasBarrierPosition();
    }

    public AccessPath get(BackEnd world)
    {
        return AccessPath.mk(path, aliasBarrierPos);
    }
}
