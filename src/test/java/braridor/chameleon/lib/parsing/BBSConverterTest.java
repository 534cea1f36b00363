/*
 * Checks BBSConverter turning BBS model and animation JSON into Bedrock JSON, both on
 * example/robot.bbs.json, read relative to the working directory, and on small inline models.
 * geometry wraps a model and returns its first geometry entry, and bone places one group in a
 * model with a 16x32 texture. Each test traces one rule: the X flip, rotation signs, face UVs,
 * meshes, keyframes and which entries get dropped.
 */
package braridor.chameleon.lib.parsing;

import static org.junit.Assert.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileReader;
import java.io.IOException;
import org.junit.Test;

public class BBSConverterTest
{
    private static JsonElement json(String text)
    {
        // Swapping single for double quotes lets expected JSON be written inline, so no test
        // string can hold an apostrophe.
        return new JsonParser().parse(text.replace('\'', '"'));
    }

    private static JsonObject robot() throws IOException
    {
        try (FileReader reader = new FileReader("example/robot.bbs.json"))
        {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static JsonObject geometry(String model, String fileName)
    {
        JsonObject out = BBSConverter.convertModel(json("{'model':" + model + "}").getAsJsonObject(), fileName);
        return out.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
    }

    /* The bone made from the only group of a model with a 16x32 texture */
    private static JsonObject bone(String group)
    {
        return geometry("{'texture':[16,32],'groups':{'b':" + group + "}}", "m.json").getAsJsonArray("bones").get(0).getAsJsonObject();
    }

    @Test
    public void convertsModel() throws IOException
    {
        JsonObject out = BBSConverter.convertModel(robot(), "robot.bbs.json");
        assertEquals("1.12.0", out.get("format_version").getAsString());
        JsonObject geometry = out.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        // The identifier drops the .bbs.json suffix; malformed shows plain.json becoming
        // geometry.plain.
        assertEquals(json("{'identifier':'geometry.robot','texture_width':64,'texture_height':32}"), geometry.get("description"));
        assertEquals(3, geometry.getAsJsonArray("bones").size());
        assertEquals(json("{'name':'head','parent':'body','pivot':[0,24,0],'rotation':[-10,-15,0],'cubes':[{'origin':[-4,24,-4],"
            + "'size':[8,8,8],'pivot':[0,24,0],'rotation':[0,0,5],'inflate':0.5}]}"), geometry.getAsJsonArray("bones").get(1));
        assertEquals(json("{'normalized_uvs':false,'positions':[[-2,32,0],[-2,36,0],[-1,32,0]],'uvs':[[0,32],[4,32],[0,31]],"
            + "'polys':[[[0,0,0],[1,0,1],[2,0,2]]]}"), geometry.getAsJsonArray("bones").get(2).getAsJsonObject().get("poly_mesh"));
    }

    @Test
    public void convertsAnimations() throws IOException
    {
        JsonObject out = BBSConverter.convertAnimations(robot());
        assertEquals("1.8.0", out.get("format_version").getAsString());
        assertEquals(json("{'wave':{'animation_length':1.5,'bones':{'head':{"
            + "'position':{'0.0':{'post':[-1,0,0]},'1.5':{'post':['-(2 + 1)',0,0]}},"
            + "'rotation':{'0.0':{'post':[0,0,0]},'0.75':{'post':[0,'-(math.sin(query.anim_time * 90) * 20)',0],'lerp_mode':'catmullrom'}}}}}}"),
            out.get("animations"));
    }

    @Test
    public void flipsX()
    {
        JsonObject bone = bone("{'origin':[3,4,5],'cubes':[{'from':[2,1,1],'size':[4,2,2],'origin':[-1,2,3]}]}");
        assertEquals(json("[-3,4,5]"), bone.get("pivot"));
        // X is mirrored: the group origin 3 becomes pivot -3, a cube from 2 with size 4 ends at 6
        // so its origin is -(2 + 4) = -6, and the cube origin -1 becomes pivot 1.
        assertEquals(json("[{'origin':[-6,1,1],'size':[4,2,2],'pivot':[1,2,3]}]"), bone.get("cubes"));
    }

    @Test
    public void rotationSigns()
    {
        JsonObject bone = bone("{'rotate':[10,20,30],'cubes':[{'rotate':[-5,6,-7]}]}");
        // Rotations negate X and Y and keep Z, for bones (10, 20, 30 to -10, -20, 30) and cubes
        // alike.
        assertEquals(json("[-10,-20,30]"), bone.get("rotation"));
        assertEquals(json("[{'rotation':[5,-6,-7]}]"), bone.get("cubes"));
    }

    @Test
    public void uvFaces()
    {
        JsonObject bone = bone("{'cubes':[{'uvs':{'front':[0,0,8,4],'back':[8,0,16,4],'left':[0,4,4,12],'right':[4,4,12,12],"
            + "'top':[16,0,20,2],'bottom':[20,0,22,6]}},{'uvs':{'front':[1,2,3],'back':'x'}}]}");
        // Faces are renamed front north, back south, left east, right west, top up, bottom down;
        // most take uv from the first corner and size as the difference, e.g. [0,0,8,4] to uv
        // [0,0] size [8,4], while east and west start at the second u, e.g. [4,4,12,12] to uv
        // [12,4] size [-8,8]. A face with three numbers or a string is dropped.
        assertEquals(json("[{'uv':{'north':{'uv':[0,0],'uv_size':[8,4]},'south':{'uv':[8,0],'uv_size':[8,4]},"
            + "'east':{'uv':[4,4],'uv_size':[-4,8]},'west':{'uv':[12,4],'uv_size':[-8,8]},"
            + "'up':{'uv':[16,0],'uv_size':[4,2]},'down':{'uv':[20,0],'uv_size':[2,6]}}},{'uv':{}}]"), bone.get("cubes"));
    }

    @Test
    public void meshes()
    {
        // The first mesh has 4 whole vertices and uvs (one partial tuple each), so 1 triangle
        JsonObject bone = bone("{'meshes':[{'origin':[10,20,30],'rotate':[90,90,90],'vertices':[1,2,3,0,0,0,0,0,0,5,5,5,9],"
            + "'uvs':[1,2,3,4,5,6,7,8,9]},'x',{'vertices':[1,0,0,2,0,0,3,0,0],'uvs':[0,0,0,0,0,0]}]}");
        // X of origin plus vertex is negated, e.g. (0,0,0) at origin (10,20,30) to (-10,20,30),
        // and v is flipped against height 32, e.g. [1,2] to [1,30]. Each poly vertex is [position,
        // 0, uv]; the third mesh starts at index 4, after the first mesh's four vertices, as the
        // string mesh adds none.
        assertEquals(json("{'normalized_uvs':false,'positions':[[-13,18,31],[-10,20,30],[-10,20,30],[-15,15,35],[-1,0,0],[-2,0,0],[-3,0,0]],"
            + "'uvs':[[1,30],[3,28],[5,26],[7,24],[0,32],[0,32],[0,32]],"
            + "'polys':[[[0,0,0],[1,0,1],[2,0,2]],[[4,0,4],[5,0,5],[6,0,6]]]}"), bone.get("poly_mesh"));
    }

    @Test
    public void keyframes()
    {
        JsonObject out = BBSConverter.convertAnimations(json("{'animations':{'a':{'groups':{'g':{"
            + "'translate':[[0,'linear',2,3,4],[0.5,'catmullrom','q.x + 1',3,4],[1,'linear',5,6,7],[1,'step','0','a','b'],[2,'linear',1,1],'x'],"
            + "'rotate':[[0,'catmullrom',5,-6,'e']],'scale':[[0,'bezier',-1,2,3]]}}}}}").getAsJsonObject());
        // Times become keys like 0.5, X is negated (2 to -2, q.x + 1 to -(q.x + 1)), lerp_mode
        // appears only for catmullrom, a later keyframe at the same time replaces the earlier one,
        // and short or non-array entries are dropped; rotation negates X and Y, scale is copied.
        assertEquals(json("{'position':{'0.0':{'post':[-2,3,4]},'0.5':{'post':['-(q.x + 1)',3,4],'lerp_mode':'catmullrom'},"
            + "'1.0':{'post':['0','a','b']}},'rotation':{'0.0':{'post':[-5,6,'e'],'lerp_mode':'catmullrom'}},"
            + "'scale':{'0.0':{'post':[-1,2,3]}}}"), out.getAsJsonObject("animations").getAsJsonObject("a").getAsJsonObject("bones").get("g"));
    }

    @Test
    public void malformed()
    {
        JsonObject geometry = geometry("{'texture':[32],'groups':{'bad':1,'g':{'cubes':[2,{'from':[1,2,3]}],"
            + "'meshes':[{'vertices':[0,0,0],'uvs':[1,4]}]},'h':{'meshes':['m',{'vertices':[0,0,0],'uvs':[0,0]}]},"
            + "'k':{'meshes':[{'vertices':[0,0],'uvs':[0,0]}]}}}", "plain.json");
        // A texture array with one value gives no texture size in the description, yet the mesh UV
        // [1,4] still flips to [1,60].
        assertEquals(json("{'identifier':'geometry.plain'}"), geometry.get("description"));
        assertEquals(json("[{'name':'g','cubes':[{}],'poly_mesh':{'normalized_uvs':false,'positions':[[0,0,0]],'uvs':[[1,60]],'polys':[]}},"
            + "{'name':'h'},{'name':'k'}]"), geometry.get("bones"));
        // Non-object animations and groups are skipped, an empty group stays as an empty bone, and
        // with no length in the source no animation_length is written.
        assertEquals(json("{'format_version':'1.8.0','animations':{'a':{'bones':{'h':{}}}}}"),
            BBSConverter.convertAnimations(json("{'animations':{'x':1,'a':{'groups':{'g':2,'h':{}}}}}").getAsJsonObject()));
    }
}
