#extension GL_OES_EGL_image_external : require
precision mediump float;
varying highp vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
uniform mat4 colorMatrix;
uniform float vignette;
uniform float sketch;
uniform vec2 singleStepOffset;

float luma(vec2 p) {
    return dot(texture2D(inputImageTexture, p).rgb, vec3(0.299, 0.587, 0.114));
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 rgb = (colorMatrix * vec4(color.rgb, 1.0)).rgb;
    if (sketch > 0.0) {
        vec2 dx = vec2(singleStepOffset.x, 0.0);
        vec2 dy = vec2(0.0, singleStepOffset.y);
        float edge = length(vec2(luma(textureCoordinate + dx) - luma(textureCoordinate - dx),
                                 luma(textureCoordinate + dy) - luma(textureCoordinate - dy)));
        rgb = mix(rgb, vec3(1.0 - clamp(edge * 4.0, 0.0, 1.0)), sketch);
    }
    vec2 d = textureCoordinate - 0.5;
    rgb *= 1.0 - vignette * dot(d, d) * 1.5;
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
