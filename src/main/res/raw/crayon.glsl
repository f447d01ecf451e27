#extension GL_OES_EGL_image_external : require
precision mediump float;
varying highp vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
uniform vec2 singleStepOffset;
uniform float strength;

vec3 at(vec2 d) {
    return texture2D(inputImageTexture, textureCoordinate + d * singleStepOffset).rgb;
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    // Colour edges over a two-texel cross, drawn as waxy strokes over lightened, flattened colour.
    vec3 edge = abs(at(vec2(2.0, 0.0)) - at(vec2(-2.0, 0.0))) + abs(at(vec2(0.0, 2.0)) - at(vec2(0.0, -2.0)));
    vec3 tone = floor(color.rgb * 6.0 + 0.5) / 6.0;
    vec3 paper = mix(tone, vec3(1.0), 0.35);
    float stroke = clamp(dot(edge, vec3(0.333)) * 3.0, 0.0, 1.0);
    vec3 rgb = mix(paper, tone * 0.55, stroke);
    gl_FragColor = vec4(mix(color.rgb, rgb, strength * 2.0), color.a);
}
