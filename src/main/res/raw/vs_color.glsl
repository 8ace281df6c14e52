uniform mat4 u_matrix;
attribute vec4 a_vertex;
attribute vec4 a_color;
varying vec4 v_color;

void main() {
    gl_Position = u_matrix * a_vertex;
    v_color = a_color;
}
