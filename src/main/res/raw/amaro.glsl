#extension GL_OES_EGL_image_external : require
precision mediump float;
varying highp vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
// blowout (bright centre, dark rim), overlay blend lookup (x: blend value, y: base), tone curves
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform float strength;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 blow = texture2D(inputImageTexture2, textureCoordinate).rgb;
    vec3 rgb = vec3(texture2D(inputImageTexture3, vec2(blow.r, color.r)).r,
                    texture2D(inputImageTexture3, vec2(blow.g, color.g)).g,
                    texture2D(inputImageTexture3, vec2(blow.b, color.b)).b);
    rgb = vec3(texture2D(inputImageTexture4, vec2(rgb.r, 0.5)).r,
               texture2D(inputImageTexture4, vec2(rgb.g, 0.5)).g,
               texture2D(inputImageTexture4, vec2(rgb.b, 0.5)).b);
    gl_FragColor = vec4(mix(color.rgb, rgb, strength), color.a);
}
