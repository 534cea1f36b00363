/*
 * Turns parsed BBS JSON into Bedrock-style geometry and animation JSON trees in memory.
 * convertModel builds one geometry entry whose bones come from model.groups. It converts each
 * group's cubes with mapUVFace and merges its meshes through convertMeshesToPolyMesh, which uses
 * rotateVector. convertAnimations maps each animation's group channels through convertChannel and
 * negateValue. Both paths mirror along X the same way: X positions are negated, and rotations have
 * X and Y negated. All methods are static, keep no state, and the two public ones can be called
 * independently.
 */
package braridor.chameleon.lib.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Converts BBS (.bbs.json) model and animation JSON files to Bedrock format
 * in-memory.
 */
public class BBSConverter
{
    /**
     * Convert a BBS model JSON to Bedrock geometry JSON.
     */
    public static JsonObject convertModel(JsonObject bbsJson, String fileName)
    {
        JsonObject bedrock = new JsonObject();
        // The output format version is fixed regardless of the input.
        bedrock.addProperty("format_version", "1.12.0");

        JsonArray geometryArray = new JsonArray();
        JsonObject geometry = new JsonObject();
        JsonObject description = new JsonObject();

        // Removes the .bbs.json suffix first, then any plain .json, so "robot.bbs.json" gives
        // "geometry.robot". replace removes every occurrence, not only a trailing one.
        String identifier = "geometry." + fileName.replace(".bbs.json", "").replace(".json", "");
        description.addProperty("identifier", identifier);

        // Default texture size (will be overridden by BBS "texture" array if present)
        float textureWidth = 64;
        float textureHeight = 64;

        if (bbsJson.has("model") && bbsJson.get("model").isJsonObject())
        {
            JsonObject modelObj = bbsJson.getAsJsonObject("model");

            if (modelObj.has("texture") && modelObj.get("texture").isJsonArray())
            {
                JsonArray texture = modelObj.getAsJsonArray("texture");
                // With fewer than two entries the size stays 64x64 and no texture_width or
                // texture_height keys are written. textureHeight is later used to flip mesh V
                // coordinates.
                if (texture.size() >= 2)
                {
                    textureWidth = texture.get(0).getAsFloat();
                    textureHeight = texture.get(1).getAsFloat();

                    // The original JSON elements are copied, so their number form is kept as
                    // given.
                    description.add("texture_width", texture.get(0));
                    description.add("texture_height", texture.get(1));
                }
            }
        }

        geometry.add("description", description);

        JsonArray bones = new JsonArray();
        // Bones come only from model.groups when it is an object. Otherwise the bones array stays
        // empty. Bone order follows the JSON object's entry order.
        if (bbsJson.has("model") && bbsJson.get("model").isJsonObject())
        {
            JsonObject modelObj = bbsJson.getAsJsonObject("model");

            if (modelObj.has("groups") && modelObj.get("groups").isJsonObject())
            {
                JsonObject groups = modelObj.getAsJsonObject("groups");

                for (Map.Entry<String, JsonElement> entry : groups.entrySet())
                {
                    String groupName = entry.getKey();
                    // Group entries that are not objects are skipped without producing a bone.
                    if (!entry.getValue().isJsonObject())
                    {
                        continue;
                    }

                    JsonObject groupObj = entry.getValue().getAsJsonObject();
                    JsonObject bone = new JsonObject();
                    bone.addProperty("name", groupName);

                    if (groupObj.has("parent"))
                    {
                        // The parent value is copied as-is, with no check that it names an
                        // existing group.
                        bone.add("parent", groupObj.get("parent"));
                    }

                    // Invert X coordinate of the origin to get the pivot
                    if (groupObj.has("origin"))
                    {
                        // Assumes origin is an array of at least three numbers. For example,
                        // origin [2, 4, 6] becomes pivot [-2, 4, 6].
                        JsonArray origin = groupObj.getAsJsonArray("origin");
                        JsonArray flippedOrigin = new JsonArray();
                        flippedOrigin.add(-origin.get(0).getAsFloat());
                        flippedOrigin.add(origin.get(1));
                        flippedOrigin.add(origin.get(2));
                        bone.add("pivot", flippedOrigin);
                    }
                    if (groupObj.has("rotate"))
                    {
                        // For example, rotate [10, 20, 30] becomes rotation [-10, -20, 30].
                        JsonArray rotate = groupObj.getAsJsonArray("rotate");
                        JsonArray flippedRotate = new JsonArray();
                        // Invert X and Y rotations
                        flippedRotate.add(-rotate.get(0).getAsFloat());
                        flippedRotate.add(-rotate.get(1).getAsFloat());
                        flippedRotate.add(rotate.get(2));
                        bone.add("rotation", flippedRotate);
                    }

                    // Convert cubes
                    if (groupObj.has("cubes") && groupObj.get("cubes").isJsonArray())
                    {
                        JsonArray cubes = groupObj.getAsJsonArray("cubes");
                        JsonArray bedrockCubes = new JsonArray();

                        for (JsonElement cubeElem : cubes)
                        {
                            if (!cubeElem.isJsonObject())
                            {
                                continue;
                            }

                            JsonObject cubeObj = cubeElem.getAsJsonObject();
                            JsonObject bedrockCube = new JsonObject();

                            if (cubeObj.has("from") && cubeObj.has("size"))
                            {
                                // Mirroring X maps the cube's span [from.x, from.x + size.x] to
                                // [-(from.x + size.x), -from.x], so the new minimum corner comes
                                // from the far edge. For example, from [1, 0, 2] with size [3, 4,
                                // 5] gives origin [-4, 0, 2].
                                JsonArray from = cubeObj.getAsJsonArray("from");
                                JsonArray size = cubeObj.getAsJsonArray("size");

                                JsonArray flippedOrigin = new JsonArray();
                                // Invert X: new_origin = -(from.x + size.x)
                                flippedOrigin.add(-(from.get(0).getAsFloat() + size.get(0).getAsFloat()));
                                flippedOrigin.add(from.get(1));
                                flippedOrigin.add(from.get(2));
                                bedrockCube.add("origin", flippedOrigin);
                            }

                            if (cubeObj.has("size"))
                            {
                                // size is copied unchanged because mirroring does not change
                                // extents. A cube with size but no from gets a size and no origin.
                                bedrockCube.add("size", cubeObj.get("size"));
                            }
                            if (cubeObj.has("origin"))
                            {
                                // The cube's own origin becomes its rotation pivot, with only X
                                // negated and no size term, unlike the box origin above.
                                JsonArray origin = cubeObj.getAsJsonArray("origin");
                                JsonArray flippedPivot = new JsonArray();
                                flippedPivot.add(-origin.get(0).getAsFloat());
                                flippedPivot.add(origin.get(1));
                                flippedPivot.add(origin.get(2));
                                bedrockCube.add("pivot", flippedPivot);
                            }
                            if (cubeObj.has("rotate"))
                            {
                                JsonArray rotate = cubeObj.getAsJsonArray("rotate");
                                JsonArray flippedRotate = new JsonArray();
                                flippedRotate.add(-rotate.get(0).getAsFloat());
                                flippedRotate.add(-rotate.get(1).getAsFloat());
                                flippedRotate.add(rotate.get(2));
                                bedrockCube.add("rotation", flippedRotate);
                            }
                            if (cubeObj.has("offset"))
                            {
                                // offset is copied as-is into inflate.
                                bedrockCube.add("inflate", cubeObj.get("offset"));
                            }

                            // Convert UVs
                            if (cubeObj.has("uvs") && cubeObj.get("uvs").isJsonObject())
                            {
                                JsonObject uvs = cubeObj.getAsJsonObject("uvs");
                                JsonObject bedrockUV = new JsonObject();

                                // Front and back map straight to north and south. Only the side
                                // faces east and west get flipH, so their U runs from u2 back to
                                // u1. Faces missing from uvs are left out of the Bedrock uv
                                // object.
                                mapUVFace(uvs, "front", bedrockUV, "north", false);
                                mapUVFace(uvs, "back", bedrockUV, "south", false);
                                mapUVFace(uvs, "left", bedrockUV, "east", true);
                                mapUVFace(uvs, "right", bedrockUV, "west", true);
                                mapUVFace(uvs, "top", bedrockUV, "up", false);
                                mapUVFace(uvs, "bottom", bedrockUV, "down", false);

                                bedrockCube.add("uv", bedrockUV);
                            }

                            // A cube is added even if none of its keys were recognized, in which
                            // case it is an empty object.
                            bedrockCubes.add(bedrockCube);
                        }

                        bone.add("cubes", bedrockCubes);
                    }

                    // Convert meshes to poly_mesh
                    if (groupObj.has("meshes") && groupObj.get("meshes").isJsonArray())
                    {
                        JsonArray meshes = groupObj.getAsJsonArray("meshes");
                        // Only the first element is checked for being an object.
                        // convertMeshesToPolyMesh skips any later non-object or incomplete meshes
                        // on its own.
                        if (meshes.size() > 0 && meshes.get(0).isJsonObject())
                        {
                            JsonObject polyMesh = convertMeshesToPolyMesh(meshes, textureHeight);
                            // null means no mesh contributed any vertex, so the bone gets no
                            // poly_mesh key at all.
                            if (polyMesh != null)
                            {
                                bone.add("poly_mesh", polyMesh);
                            }
                        }
                    }

                    bones.add(bone);
                }
            }
        }

        geometry.add("bones", bones);
        geometryArray.add(geometry);
        bedrock.add("minecraft:geometry", geometryArray);

        return bedrock;
    }

    /**
     * Helper to map a BBS cube UV face ({front, back, left, right, top, bottom}) to a Bedrock UV face
     * ({north, south, east, west, up, down}), optionally flipping it horizontally.
     *
     * <p>The BBS face array holds the start and end UVs (u1, v1, u2, v2).
     */
    private static void mapUVFace(JsonObject bbsUVs, String bbsFace, JsonObject bedrockUVs, String bedrockFace, boolean flipH)
    {
        // A missing face, a non-array face or fewer than four numbers leaves that Bedrock face
        // absent. Values beyond the fourth are ignored.
        if (bbsUVs.has(bbsFace) && bbsUVs.get(bbsFace).isJsonArray())
        {
            JsonArray arr = bbsUVs.getAsJsonArray(bbsFace);
            if (arr.size() >= 4)
            {
                float u1 = arr.get(0).getAsFloat();
                float v1 = arr.get(1).getAsFloat();
                float u2 = arr.get(2).getAsFloat();
                float v2 = arr.get(3).getAsFloat();

                JsonObject faceObj = new JsonObject();

                JsonArray uvArr = new JsonArray();
                // if flipH (Left/Right), use u2 as starting uv, else use u1
                uvArr.add(flipH ? u2 : u1);
                uvArr.add(v1);
                faceObj.add("uv", uvArr);

                JsonArray uvSizeArr = new JsonArray();
                uvSizeArr.add(flipH ? (u1 - u2) : (u2 - u1));
                // V is never flipped here. A face whose v2 is less than v1 gets a negative height.
                uvSizeArr.add(v2 - v1);
                faceObj.add("uv_size", uvSizeArr);

                bedrockUVs.add(bedrockFace, faceObj);
            }
        }
    }

    /**
     * Rotate a 3D vector given XYZ Euler rotation angles in degrees.
     * Applies rotations in order: Z, then Y, then X.
     */
    private static void rotateVector(float[] v, float rx, float ry, float rz)
    {
        // Modifies v in place and returns nothing. Callers pass a fresh array per vertex.
        double degToRad = Math.PI / 180.0;
        double ax = rx * degToRad;
        double ay = ry * degToRad;
        double az = rz * degToRad;

        // Rotate around Z axis
        if (rz != 0)
        {
            // x and y are read before either is written, so the second formula uses the unrotated
            // x. A zero angle skips the trigonometry. For example, rz = 90 turns (1, 0, 0) into
            // about (0, 1, 0).
            float x = v[0];
            float y = v[1];
            v[0] = (float) (x * Math.cos(az) - y * Math.sin(az));
            v[1] = (float) (x * Math.sin(az) + y * Math.cos(az));
        }

        // Rotate around Y axis
        if (ry != 0)
        {
            // For example, ry = 90 turns (1, 0, 0) into about (0, 0, -1).
            float x = v[0];
            float z = v[2];
            v[0] = (float) (x * Math.cos(ay) + z * Math.sin(ay));
            v[2] = (float) (-x * Math.sin(ay) + z * Math.cos(ay));
        }

        // Rotate around X axis
        if (rx != 0)
        {
            // For example, rx = 90 turns (0, 1, 0) into about (0, 0, 1).
            float y = v[1];
            float z = v[2];
            v[1] = (float) (y * Math.cos(ax) - z * Math.sin(ax));
            v[2] = (float) (y * Math.sin(ax) + z * Math.cos(ax));
        }
    }

    /**
     * Convert BBS "meshes" array (which is an array of meshes with their own origin, rotate, vertices, uvs)
     * into a single Bedrock `poly_mesh` JSON object.
     */
    private static JsonObject convertMeshesToPolyMesh(JsonArray meshes, float textureHeight)
    {
        JsonObject polyMesh = new JsonObject();
        // false means UVs are written in texture pixels, as read from the BBS data, not in the 0
        // to 1 range.
        polyMesh.addProperty("normalized_uvs", false);

        JsonArray positions = new JsonArray();
        JsonArray uvs = new JsonArray();
        JsonArray polys = new JsonArray();

        // All meshes are merged into one positions list and one uvs list. vertexOffset and
        // uvOffset are where the current mesh's triangle indices start in those lists.
        int vertexOffset = 0;
        int uvOffset = 0;

        for (JsonElement meshElem : meshes)
        {
            if (!meshElem.isJsonObject())
            {
                continue;
            }

            JsonObject meshObj = meshElem.getAsJsonObject();
            // Meshes lacking either array are skipped before any offset changes, so they take up
            // no indices.
            if (!meshObj.has("vertices") || !meshObj.get("vertices").isJsonArray() ||
                !meshObj.has("uvs") || !meshObj.get("uvs").isJsonArray())
            {
                continue;
            }

            JsonArray meshVerts = meshObj.getAsJsonArray("vertices");
            JsonArray meshUVs = meshObj.getAsJsonArray("uvs");

            // origin and rotate each default to zero when absent, not an array, or shorter than
            // three.
            float ox = 0, oy = 0, oz = 0;
            if (meshObj.has("origin") && meshObj.get("origin").isJsonArray())
            {
                JsonArray origin = meshObj.getAsJsonArray("origin");
                if (origin.size() >= 3)
                {
                    ox = origin.get(0).getAsFloat();
                    oy = origin.get(1).getAsFloat();
                    oz = origin.get(2).getAsFloat();
                }
            }

            float rx = 0, ry = 0, rz = 0;
            if (meshObj.has("rotate") && meshObj.get("rotate").isJsonArray())
            {
                JsonArray rotate = meshObj.getAsJsonArray("rotate");
                if (rotate.size() >= 3)
                {
                    rx = rotate.get(0).getAsFloat();
                    ry = rotate.get(1).getAsFloat();
                    rz = rotate.get(2).getAsFloat();
                }
            }

            // Integer division drops trailing partial values. For example, 10 vertex floats and 8
            // UV floats give 3 vertices, 4 UVs and 1 triangle. Only full triangles whose corners
            // have both a position and a UV are emitted.
            int numVerts = meshVerts.size() / 3;
            int numUVs = meshUVs.size() / 2;
            int numTriangles = Math.min(numVerts, numUVs) / 3;

            // Process vertices
            for (int i = 0; i < numVerts; i++)
            {
                float[] v = new float[3];
                v[0] = meshVerts.get(i * 3).getAsFloat();
                v[1] = meshVerts.get(i * 3 + 1).getAsFloat();
                v[2] = meshVerts.get(i * 3 + 2).getAsFloat();

                // Apply local mesh rotation
                rotateVector(v, rx, ry, rz);

                // Apply mesh origin offset
                float vx = v[0] + ox;
                float vy = v[1] + oy;
                float vz = v[2] + oz;

                JsonArray pos = new JsonArray();
                // Invert X
                pos.add(-vx);
                pos.add(vy);
                pos.add(vz);
                positions.add(pos);
            }

            // Process UVs
            for (int i = 0; i < numUVs; i++)
            {
                JsonArray uv = new JsonArray();
                // U is copied, and V is measured from the other edge of the texture. With
                // textureHeight 64, a v of 10 becomes 54.
                uv.add(meshUVs.get(i * 2).getAsFloat());
                // Flip V coordinate
                uv.add(textureHeight - meshUVs.get(i * 2 + 1).getAsFloat());
                uvs.add(uv);
            }

            // Process polygons (triangles)
            for (int t = 0; t < numTriangles; t++)
            {
                JsonArray poly = new JsonArray();
                // Corners keep their source order 0, 1, 2, and each triangle uses three
                // consecutive vertices of its mesh.
                int[] indices = new int[] { 0, 1, 2 };

                for (int v : indices)
                {
                    // Each corner uses the same index within its mesh for its position and its
                    // uv, and normal index 0.
                    int idx = vertexOffset + t * 3 + v;
                    JsonArray vertInfo = new JsonArray();
                    vertInfo.add(idx); // vertex index
                    vertInfo.add(0);   // normal index
                    vertInfo.add(uvOffset + t * 3 + v); // uv index
                    poly.add(vertInfo);
                }
                polys.add(poly);
            }

            // Offsets advance by the mesh's full vertex and UV counts, including values past the
            // last full triangle. This keeps the next mesh's indices pointing where its data
            // starts. For example, a first mesh with 4 vertices and 3 UVs makes the second start
            // at vertex 4 and UV 3.
            vertexOffset += numVerts;
            uvOffset += numUVs;
        }

        // Returning null lets convertModel omit poly_mesh entirely when all meshes were skipped or
        // empty.
        if (positions.size() == 0)
        {
            return null;
        }

        polyMesh.add("positions", positions);
        polyMesh.add("uvs", uvs);
        polyMesh.add("polys", polys);

        return polyMesh;
    }

    /**
     * Convert a BBS animation JSON to Bedrock animation JSON.
     */
    public static JsonObject convertAnimations(JsonObject bbsJson)
    {
        JsonObject bedrock = new JsonObject();
        // The animation format version is fixed regardless of the input.
        bedrock.addProperty("format_version", "1.8.0");

        JsonObject bedrockAnimations = new JsonObject();

        // Without an animations object the result still has an empty animations object.
        if (bbsJson.has("animations") && bbsJson.get("animations").isJsonObject())
        {
            JsonObject bbsAnimations = bbsJson.getAsJsonObject("animations");

            for (Map.Entry<String, JsonElement> entry : bbsAnimations.entrySet())
            {
                String animName = entry.getKey();
                if (!entry.getValue().isJsonObject())
                {
                    continue;
                }

                JsonObject bbsAnim = entry.getValue().getAsJsonObject();
                JsonObject bedrockAnim = new JsonObject();

                // Copy animation length
                if (bbsAnim.has("duration"))
                {
                    // duration is copied as-is. Without it, no animation_length key is written.
                    bedrockAnim.add("animation_length", bbsAnim.get("duration"));
                }

                JsonObject bedrockBones = new JsonObject();

                // Convert each group's channels
                if (bbsAnim.has("groups") && bbsAnim.get("groups").isJsonObject())
                {
                    JsonObject groups = bbsAnim.getAsJsonObject("groups");

                    for (Map.Entry<String, JsonElement> boneEntry : groups.entrySet())
                    {
                        String boneName = boneEntry.getKey();
                        if (!boneEntry.getValue().isJsonObject())
                        {
                            continue;
                        }
                        JsonObject groupObj = boneEntry.getValue().getAsJsonObject();
                        JsonObject bedrockBone = new JsonObject();

                        // Convert translate -> position
                        if (groupObj.has("translate"))
                        {
                            // Translation has its X negated and rotation its X and Y, as in
                            // convertModel. Scale keyframes are copied as they are.
                            bedrockBone.add("position", convertChannel(groupObj.getAsJsonArray("translate"), true, false, false));
                        }
                        // Convert rotate -> rotation
                        if (groupObj.has("rotate"))
                        {
                            // Uses the same X and Y rotation negation as bones and cubes in
                            // convertModel.
                            bedrockBone.add("rotation", convertChannel(groupObj.getAsJsonArray("rotate"), true, true, false));
                        }
                        // Convert scale
                        if (groupObj.has("scale"))
                        {
                            bedrockBone.add("scale", convertChannel(groupObj.getAsJsonArray("scale"), false, false, false));
                        }

                        // A group with none of the three channels still gets an empty bone object.
                        bedrockBones.add(boneName, bedrockBone);
                    }
                }

                bedrockAnim.add("bones", bedrockBones);
                bedrockAnimations.add(animName, bedrockAnim);
            }
        }

        bedrock.add("animations", bedrockAnimations);
        return bedrock;
    }

    /**
     * Convert a BBS animation channel keyframes array to Bedrock keyframe format.
     */
    private static JsonObject convertChannel(JsonArray bbsKeyframes, boolean negateX, boolean negateY, boolean negateZ)
    {
        JsonObject bedrockChannel = new JsonObject();

        for (JsonElement kfElem : bbsKeyframes)
        {
            if (!kfElem.isJsonArray())
            {
                continue;
            }

            JsonArray kf = kfElem.getAsJsonArray();
            // Each keyframe is [time, interpolation, x, y, z]. Non-array entries and arrays
            // shorter than five are dropped, and extra values are ignored.
            if (kf.size() < 5)
            {
                continue;
            }

            double time = kf.get(0).getAsDouble();
            // Assumes the interpolation entry is readable as a string. Any value other than
            // catmullrom gets no lerp_mode key.
            String interp = kf.get(1).getAsString();

            JsonObject kfObj = new JsonObject();

            JsonArray postArr = new JsonArray();
            postArr.add(negateX ? negateValue(kf.get(2)) : kf.get(2));
            postArr.add(negateY ? negateValue(kf.get(3)) : kf.get(3));
            postArr.add(negateZ ? negateValue(kf.get(4)) : kf.get(4));

            kfObj.add("post", postArr);

            if ("catmullrom".equals(interp))
            {
                kfObj.addProperty("lerp_mode", "catmullrom");
            }

            // Keys come from String.valueOf(double), so time 0 becomes "0.0" and 1.5 stays "1.5".
            // A later keyframe with the same time replaces the earlier one.
            bedrockChannel.add(String.valueOf(time), kfObj);
        }

        return bedrockChannel;
    }

    private static JsonElement negateValue(JsonElement val)
    {
        if (val.isJsonPrimitive())
        {
            JsonPrimitive prim = val.getAsJsonPrimitive();
            if (prim.isNumber())
            {
                // Numbers are negated as doubles, so 5 becomes -5.0.
                return new JsonPrimitive(-prim.getAsDouble());
            }
            else if (prim.isString())
            {
                String str = prim.getAsString();
                // Strings are treated as expressions. Empty strings and "0" are returned
                // unchanged, and anything else is wrapped so the minus applies to the whole
                // expression: "a+1" becomes "-(a+1)", not "-a+1".
                if (str.isEmpty() || "0".equals(str))
                {
                    return val;
                }
                return new JsonPrimitive("-(" + str + ")");
            }
        }
        // Booleans, JSON null, arrays and objects pass through unchanged.
        return val;
    }
}
