precision mediump float;
uniform float u_random;
uniform float u_glow;
varying vec2 v_texture_coordinate;

float noise(vec2 co) {
    return fract(sin(dot(co + u_random, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    float n = noise(v_texture_coordinate) * (0.5 + 0.5 * u_glow);
    gl_FragColor = vec4(n, n, n, 1.0);
}
